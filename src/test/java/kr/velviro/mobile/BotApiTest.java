/*
 * Checks BotApi's cookie, CSRF-token and error handling by handing it scripted connections instead
 * of a network. Each test queues Fake answers in the order BotApi will open connections, then
 * calls login, get or post. Afterwards it inspects what each Fake recorded: the request headers,
 * the written body and the method.
 */
package kr.velviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** BotApi's session rules, through its package-private ConnectionSource. */
public class BotApiTest {
    /** A canned answer that records what the app sent. */
    static class Fake extends HttpURLConnection {
        /**
         * Request headers as BotApi set them; setting the same key again overwrites the earlier
         * value.
         */
        final Map<String, String> sent = new HashMap<>();
        final Map<String, List<String>> headers = new HashMap<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final int code;
        final byte[] body;
        /**
         * Runs inside getResponseCode, after the request went out and before BotApi sees the
         * status, so a test can change BotApi's state mid-request.
         */
        Runnable onResponse = () -> { };

        Fake(int code, String body) { this(code, body.getBytes(StandardCharsets.UTF_8)); }
        /**
         * Each getInputStream call returns a new stream over the same bytes, so the body can be
         * read more than once.
         */
        Fake(int code, byte[] body) { super(null); this.code = code; this.body = body; }

        @Override public void setRequestProperty(String key, String value) { sent.put(key, value); }
        @Override public int getResponseCode() { onResponse.run(); return code; }
        @Override public Map<String, List<String>> getHeaderFields() { return headers; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        /**
         * Error responses serve the same body, so the JSON of a 4xx or 5xx answer reaches BotApi's
         * error parsing.
         */
        @Override public InputStream getErrorStream() { return getInputStream(); }
        @Override public OutputStream getOutputStream() { return written; }
        @Override public String getContentType() { return "text/event-stream"; }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    private final Deque<Fake> answers = new ArrayDeque<>();
    /**
     * Each connection BotApi opens takes the oldest queued Fake, whatever the URI; with none
     * queued, removeFirst throws NoSuchElementException.
     */
    private final BotApi api = new BotApi(uri -> answers.removeFirst());

    /**
     * Returns the queued Fake so the caller can add headers or a hook before BotApi consumes it.
     */
    private Fake answer(int code, String body) {
        Fake fake = new Fake(code, body);
        answers.add(fake);
        return fake;
    }

    /**
     * Only the name=value part of Set-Cookie is kept, here session=s1 without Path. Both requests
     * carry the cookie, but only the POST carries the login's csrf_token t1.
     */
    @Test public void loginKeepsCookieAndTokenForPosts() throws Exception {
        answer(200, "{\"csrf_token\":\"t1\",\"principal\":{\"role\":\"member\"}}").headers.put("Set-Cookie", List.of("session=s1; Path=/"));
        api.login("member", "pw");
        Fake post = answer(200, "{\"status\":\"ok\"}"), get = answer(200, "{}");
        api.post("/api/mobile/trading/start", new JSONObject().put("expected_mode_version", 2));
        api.get("/api/mobile/status");
        assertEquals("POST", post.getRequestMethod());
        assertEquals("session=s1", post.sent.get("Cookie"));
        assertEquals("t1", post.sent.get("X-CSRF-Token"));
        assertEquals("{\"expected_mode_version\":2}", post.written.toString("UTF-8"));
        assertEquals("session=s1", get.sent.get("Cookie"));
        assertFalse(get.sent.containsKey("X-CSRF-Token"));
    }

    /**
     * A login answer without csrf_token fails, and its cookie is not kept: the later POST sends no
     * cookie and an empty X-CSRF-Token header.
     */
    @Test public void loginWithoutTokenLeavesNoSession() throws Exception {
        answer(200, "{\"principal\":{}}").headers.put("Set-Cookie", List.of("session=s1; Path=/"));
        assertEquals("로그인 검증 토큰이 없습니다.", assertThrows(IOException.class, () -> api.login("member", "pw")).getMessage());
        Fake post = answer(200, "{}");
        api.post("/api/auth/logout");
        assertEquals("", post.sent.getOrDefault("Cookie", ""));
        assertEquals("", post.sent.get("X-CSRF-Token"));
    }

    /**
     * The hook clears the session while the request is in flight, so BotApi turns the answer into
     * a 401 ApiError instead of returning it.
     */
    @Test public void clearDiscardsTheOldSessionsResponse() {
        answer(200, "{}").onResponse = api::clear;
        BotApi.ApiError error = assertThrows(BotApi.ApiError.class, () -> api.get("/api/mobile/status"));
        assertEquals(401, error.status);
        assertEquals("세션이 변경되어 이전 응답을 폐기했습니다.", error.getMessage());
    }

    /**
     * All five answers are queued first and consumed in order below. The message is taken from
     * error before status, from status when ok is false even on HTTP 200, a default text for an
     * empty error body, and one naming the code for non-JSON. A body of over two million
     * characters fails as a plain IOException.
     */
    @Test public void errorsTakeTheServersText() {
        answer(409, "{\"error\":\"모드가 변경됐습니다.\",\"status\":\"conflict\"}");
        answer(200, "{\"ok\":false,\"status\":\"거절\"}");
        answer(500, "{}");
        answer(502, "<html>bad gateway</html>");
        answer(200, "{\"x\":\"" + "a".repeat(2_000_000) + "\"}");
        assertEquals("모드가 변경됐습니다.", error(409));
        assertEquals("거절", error(200));
        assertEquals("요청 실패", error(500));
        assertEquals("서버 응답을 확인할 수 없습니다 (HTTP 502).", error(502));
        IOException tooLarge = assertThrows(IOException.class, () -> api.get("/api/mobile/briefings"));
        assertFalse(tooLarge instanceof BotApi.ApiError);
        assertEquals("조회 응답이 너무 큽니다.", tooLarge.getMessage());
    }

    /**
     * Asserts that the ApiError carries the given HTTP status, and returns its message.
     */
    private String error(int status) {
        BotApi.ApiError error = assertThrows(BotApi.ApiError.class, () -> api.get("/api/mobile/status"));
        assertEquals(status, error.status);
        return error.getMessage();
    }
}
