/*
 * HTTP client for the dashboard JSON API and its event stream. It keeps one session: a cookie
 * store, a CSRF token captured at login and sent with each POST, and an epoch counter, all read
 * and changed under the cookies lock. Each request records the epoch when it starts and checks it
 * again before sending and after the response arrives, so clear() or a new login makes in-flight
 * calls fail with ApiError 401. ConnectionSource makes opening connections replaceable; the public
 * constructor opens URLs directly.
 */
package kr.velviro.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class BotApi {
    public static final String ORIGIN = "https://dashboard.example";

    /**
     * status carries the HTTP status, or 401 when a response was discarded because the session
     * changed.
     */
    public static final class ApiError extends IOException {
        public final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    interface ConnectionSource { HttpURLConnection open(URI uri) throws Exception; }

    /**
     * A null store selects the default in-memory store; ACCEPT_ORIGINAL_SERVER keeps only cookies
     * whose domain matches the responding host.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final ConnectionSource source;
    private String csrf = "";
    // Bumped on every clear() so responses from an older session are discarded.
    private long sessionEpoch;

    BotApi(ConnectionSource source) { this.source = source; }
    public BotApi() { this(uri -> (HttpURLConnection) uri.toURL().openConnection()); }

    public void clear() { synchronized (cookies) { sessionEpoch++; cookies.getCookieStore().removeAll(); csrf = ""; } }

    public JSONObject login(String username, String password) throws Exception {
        long epoch;
        // Clearing and reading the epoch under one lock tags the login with the new session.
        // Because csrf is now empty, the login POST sends an empty X-CSRF-Token.
        synchronized (cookies) { clear(); epoch = sessionEpoch; }
        JSONObject result = request("/api/auth/login", new JSONObject()
                .put("username", username).put("password", password), epoch);
        synchronized (cookies) {
            // Another clear() or login ran while this one was in flight, so its result must not
            // install a token.
            if (epoch != sessionEpoch) throw new ApiError(401, "로그인 세션이 변경됐습니다.");
            csrf = result.optString("csrf_token");
            // Without a token, the session is wiped so that no cookies are left without a matching
            // CSRF token.
            if (csrf.isEmpty()) { clear(); throw new IOException("로그인 검증 토큰이 없습니다."); }
        }
        return result;
    }

    public JSONObject get(String path) throws Exception { return request(path, null); }
    /**
     * Even with an empty body this sends a POST with "{}" and the CSRF and control headers.
     */
    public JSONObject post(String path) throws Exception { return request(path, new JSONObject()); }
    public JSONObject post(String path, JSONObject body) throws Exception { return request(path, body); }

    /**
     * Returns an unopened connection; the caller reads and disconnects it. No epoch check applies
     * here, and timeouts are 8 s to connect and 12 s per read.
     */
    public HttpURLConnection openStream() throws Exception {
        URI uri = URI.create(ORIGIN + "/api/mobile/stream");
        HttpURLConnection connection = source.open(uri);
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "AutoBotAndroid/0.1");
        connection.setRequestProperty("Accept", "text/event-stream");
        synchronized (cookies) {
            for (Map.Entry<String, List<String>> entry : cookies.get(uri, Collections.emptyMap()).entrySet())
                connection.setRequestProperty(entry.getKey(), String.join("; ", entry.getValue()));
        }
        return connection;
    }

    private JSONObject request(String path, JSONObject body) throws Exception {
        // The epoch is read under the lock so the request belongs to the session current at call
        // time.
        long epoch; synchronized (cookies) { epoch = sessionEpoch; }
        return request(path, body, epoch);
    }

    private JSONObject request(String path, JSONObject body, long epoch) throws Exception {
        URI uri = URI.create(ORIGIN + path); HttpURLConnection connection = source.open(uri);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "AutoBotAndroid/0.1");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Cache-Control", "no-store");
        String requestCsrf;
        synchronized (cookies) {
            // The connection is released before throwing, because the try/finally below has not
            // started yet.
            if (epoch != sessionEpoch) { connection.disconnect(); throw new ApiError(401, "세션이 변경되어 요청을 취소했습니다."); }
            // The token is copied under the same lock as the epoch check, so headers and cookies
            // come from one session.
            requestCsrf = csrf;
            for (Map.Entry<String, List<String>> entry : cookies.get(uri, Collections.emptyMap()).entrySet())
                connection.setRequestProperty(entry.getKey(), String.join("; ", entry.getValue()));
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-Token", requestCsrf);
                connection.setRequestProperty("X-AUTO-BOT-Control", "dashboard");
                // A new UUID is generated on each call, so a retry made by calling again carries a
                // different key.
                connection.setRequestProperty("X-Idempotency-Key", UUID.randomUUID().toString());
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends the exact byte count, which is the UTF-8 length, not the
                // character count.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int status = connection.getResponseCode();
            synchronized (cookies) {
                // Cookies from a response that belongs to an older session are never stored.
                if (epoch != sessionEpoch) throw new ApiError(401, "세션이 변경되어 이전 응답을 폐기했습니다.");
                cookies.put(uri, connection.getHeaderFields());
            }
            // For status 400 and above the error stream may be null; the body then stays empty,
            // JSON parsing fails, and an ApiError carries the status.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
            if (input != null) try (InputStream in = input) {
                while ((read = in.read(buffer)) != -1) {
                    // Bodies are capped at 2,000,000 bytes. With 1,995,000 bytes buffered, a full
                    // 8,192-byte read would reach 2,003,192 and aborts.
                    if (output.size() + read > 2_000_000) throw new IOException("조회 응답이 너무 큽니다.");
                    output.write(buffer, 0, read);
                }
            }
            final JSONObject json;
            try {
                // Non-JSON bodies, such as an empty error response, become an ApiError with the
                // HTTP status in the message.
                json = new JSONObject(output.toString("UTF-8"));
            } catch (Exception invalid) {
                throw new ApiError(status, "서버 응답을 확인할 수 없습니다 (HTTP " + status + ").");
            }
            // Success needs a 2xx status and an "ok" field that is not false; a missing "ok"
            // counts as true. The message prefers "error", then "status", then a default.
            if (status < 200 || status >= 300 || !json.optBoolean("ok", true))
                throw new ApiError(status, json.optString("error", json.optString("status", "요청 실패")));
            return json;
        } finally { connection.disconnect(); }
    }
}
