// Stand-in for the two outside servers that the app talks to and that can't be had here: the
// trading dashboard (https://dashboard.example: sign-in, status, live stream, controls, settings,
// notices, app releases) and the futures ticker (https://fapi.binance.com). It places no orders:
// each account's trading state lives in memory and changes only on the requests below. It runs as
// its own process on 127.0.0.1:443 (stubs/run starts it), with the settings of
// stubs/stand-in.properties. POST /stand-in/settings, for the tests, lays the accounts anew from
// those settings plus the keys that it is given, and drops every session.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
    static final Object STATE = new Object();
    static final Properties defaults = new Properties();
    static final SecureRandom random = new SecureRandom();
    static Properties settings;
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static JSONObject release;

    static final class Account {
        final String name, role, password, displayName;
        final double expiresAt;
        boolean active;
        String mode = "unselected";
        int modeVersion;
        double startedAt, wallet = 10_000, unrealized = 12.5, realized = 0, longQuantity = 0.002, shortQuantity = 0;
        final JSONObject settings = new JSONObject();
        final JSONArray briefings = new JSONArray();

        Account(String name) {
            this.name = setting(name + ".username");
            role = setting(name + ".role");
            password = setting(name + ".password");
            displayName = setting(name + ".display_name");
            String expiry = setting(name + ".expires_in_seconds");
            expiresAt = expiry.isEmpty() ? 0 : now() + Double.parseDouble(expiry);
            settings.put("symbol", "BTCUSDT").put("execution_mode", "test").put("test_wallet_balance", 10_000.0)
                    .put("order_quantity", 0.001).put("leverage", 5).put("maximum_margin_fraction", 0.25)
                    .put("risk_budget_fraction", 0.02).put("stop_loss_fraction", 0.05).put("version", 1);
            for (int i = 1; i <= Integer.parseInt(setting("avatar.count")); i++) {
                briefings.put(new JSONObject().put("id", "b" + i).put("kind", i % 2 == 1 ? "alert" : "briefing")
                        .put("mode", "BTCUSDT").put("model", "AIAVATA").put("seen", false).put("observed_at", now() - 60 * i)
                        .put("text", "BTCUSDT " + (i % 2 == 1 ? "관측 알림 " : "브리핑 ") + i + ": 변동성 확대 구간입니다."));
            }
        }

        boolean expired() { return expiresAt > 0 && now() >= expiresAt; }
        boolean admin() { return "admin".equals(role); }
    }

    static final class Session {
        final Account account;
        final String token = token(), csrf = token();
        /** Why the session ended: "" while live; "expired", which its stream announces; "dropped" on logout or when the stand-in was laid anew, closing its stream without an event. */
        String ended = "";

        Session(Account account) { this.account = account; }
    }

    public static void main(String[] args) throws Exception {
        try (FileInputStream in = new FileInputStream(args[0])) { defaults.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)); }
        configure(new JSONObject());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIn::handle);
        server.start();
        System.out.println("stand-in on 127.0.0.1:443");
    }

    static String setting(String key) { return settings.getProperty(key, "").trim(); }
    static double now() { return System.currentTimeMillis() / 1000.0; }
    static String token() { byte[] bytes = new byte[24]; random.nextBytes(bytes); return HexFormat.of().formatHex(bytes); }

    /** Settings are the file's plus the given keys; accounts and the release are laid anew. */
    static void configure(JSONObject overrides) throws Exception {
        synchronized (STATE) {
            settings = new Properties();
            settings.putAll(defaults);
            for (String key : overrides.keySet()) settings.setProperty(key, overrides.getString(key));
            accounts.clear();
            for (String name : new String[]{"admin", "member"}) { Account account = new Account(name); accounts.put(account.name, account); }
            for (Session session : sessions.values()) session.ended = "dropped";
            sessions.clear();
            release = null;
            String apk = setting("release.apk");
            if (!apk.isEmpty() && Files.isRegularFile(Path.of(apk))) {
                byte[] file = Files.readAllBytes(Path.of(apk));
                release = new JSONObject().put("version_code", Long.parseLong(setting("release.version_code")))
                        .put("version_name", setting("release.version_name"))
                        .put("filename", "autobot-" + setting("release.version_name") + ".apk").put("size", file.length)
                        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)));
            }
            STATE.notifyAll();
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if (path.equals("/fapi/v2/ticker/price")) ticker(exchange);
            else if (path.equals("/api/public/android/latest")) {
                synchronized (STATE) { send(exchange, 200, release == null ? new JSONObject() : new JSONObject().put("release", release)); }
            } else if (path.startsWith("/api/public/android/apk/")) apk(exchange, path.substring(24));
            else if (path.equals("/stand-in/settings") && post) { configure(body); send(exchange, 200, new JSONObject().put("ok", true)); }
            else if (path.equals("/api/auth/login") && post) login(exchange, body);
            else if (path.equals("/api/mobile/stream")) stream(exchange);
            else synchronized (STATE) { account(exchange, path, body); }
        } catch (Exception error) {
            send(exchange, 500, new JSONObject().put("ok", false).put("error", String.valueOf(error.getMessage())));
        }
    }

    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static void fail(HttpExchange exchange, int status, String error) throws IOException {
        send(exchange, status, new JSONObject().put("ok", false).put("error", error));
    }

    static void ticker(HttpExchange exchange) throws IOException {
        String price = setting("ticker.price");
        if (price.isEmpty()) { send(exchange, 503, new JSONObject().put("code", -1001).put("msg", "Service unavailable.")); return; }
        // Only a query of exactly symbol=BTCUSDT is answered. Binance's futures ticker also
        // answers other listed symbols and, given no symbol, lists the prices of all of them; this
        // stub refuses both with 400.
        if (!"symbol=BTCUSDT".equals(exchange.getRequestURI().getQuery())) { send(exchange, 400, new JSONObject().put("code", -1121).put("msg", "Invalid symbol.")); return; }
        // The price is the fixed ticker.price setting on every call, unlike Binance's ticker,
        // whose price follows the market.
        send(exchange, 200, new JSONObject().put("symbol", "BTCUSDT").put("price", price).put("time", System.currentTimeMillis()));
    }

    static void apk(HttpExchange exchange, String filename) throws IOException {
        byte[] file;
        synchronized (STATE) {
            if (release == null || !release.getString("filename").equals(filename)) { fail(exchange, 404, "파일이 없습니다."); return; }
            file = Files.readAllBytes(Path.of(setting("release.apk")));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(file); }
    }

    static void login(HttpExchange exchange, JSONObject body) throws IOException {
        Session session;
        synchronized (STATE) {
            Account account = accounts.get(body.optString("username"));
            if (account == null || !account.password.equals(body.optString("password"))) { fail(exchange, 400, "아이디 또는 비밀번호가 올바르지 않습니다."); return; }
            if (account.expired()) { fail(exchange, 403, "회원 사용기간이 만료됐습니다."); return; }
            session = new Session(account);
            sessions.put(session.token, session);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session.token + "; Path=/; Secure; HttpOnly");
        send(exchange, 200, new JSONObject().put("ok", true).put("csrf_token", session.csrf).put("principal",
                new JSONObject().put("role", session.account.role).put("display_name", session.account.displayName)));
    }

    /** The caller holds STATE. A member past the expiry loses the session, and its stream hears of it. */
    static Session session(HttpExchange exchange) {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String part : cookie.split(";")) {
            Session session = sessions.get(part.trim().startsWith("session=") ? part.trim().substring(8) : "");
            if (session == null) continue;
            if (session.account.expired()) { end(session, "expired"); return null; }
            return session;
        }
        return null;
    }

    static void end(Session session, String why) {
        session.ended = why;
        sessions.remove(session.token);
        STATE.notifyAll();
    }

    /** Sends a snapshot on connecting, on every change and at least every 5 s. */
    static void stream(HttpExchange exchange) throws Exception {
        Session session;
        synchronized (STATE) { session = session(exchange); }
        if (session == null) { fail(exchange, 401, "로그인이 필요합니다."); return; }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                String event;
                synchronized (STATE) {
                    if (session.account.expired() && session.ended.isEmpty()) end(session, "expired");
                    if (session.ended.equals("dropped")) return;
                    event = session.ended.isEmpty() ? "event: snapshot\ndata: " + status(session.account) + "\n\n" : "event: session-ended\ndata: {}\n\n";
                }
                out.write(event.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (event.startsWith("event: session-ended")) return;
                synchronized (STATE) {
                    // Wakes a little after the expiry, so no snapshot goes out in its last moment.
                    double left = session.account.expiresAt > 0 ? session.account.expiresAt - now() + 0.1 : 5;
                    if (session.ended.isEmpty()) STATE.wait(Math.max(1, (long) (Math.min(5, left) * 1000)));
                }
            }
        } catch (IOException gone) {
            // The app closed the stream.
        }
    }

    /** The caller holds STATE. */
    static void account(HttpExchange exchange, String path, JSONObject body) throws Exception {
        Session session = session(exchange);
        if (session == null) { fail(exchange, 401, "로그인이 필요합니다."); return; }
        if (body != null && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) { fail(exchange, 401, "검증 토큰이 맞지 않습니다."); return; }
        Account account = session.account;
        JSONObject reply = new JSONObject().put("ok", true);
        switch ((body == null ? "GET " : "POST ") + path) {
            case "POST /api/auth/logout": end(session, "dropped"); break;
            case "GET /api/mobile/status": reply = status(account); break;
            case "GET /api/mobile/mode":
                reply.put("execution_mode", account.mode).put("version", account.modeVersion).put("editable", !account.active);
                break;
            case "POST /api/mobile/mode": {
                String mode = body.optString("execution_mode");
                if (account.active) { fail(exchange, 409, "라이브 참여 중에는 모드를 바꿀 수 없습니다."); return; }
                if (body.optInt("expected_version", -1) != account.modeVersion) { fail(exchange, 409, "모드가 변경됐습니다. 다시 조회하세요."); return; }
                if (!mode.equals("test") && !mode.equals("real")) { fail(exchange, 400, "실행 모드를 확인하세요."); return; }
                account.mode = mode;
                reply.put("execution_mode", mode).put("version", ++account.modeVersion);
                break;
            }
            case "GET /api/mobile/settings": reply = settings(account); break;
            case "POST /api/mobile/settings": {
                JSONObject current = account.settings;
                if (account.admin() && account.active) { fail(exchange, 409, "라이브 참여 중에는 공통 설정을 변경할 수 없습니다."); return; }
                if (body.optInt("expected_version", -1) != current.getInt("version")) { fail(exchange, 409, "설정이 변경됐습니다. 다시 조회하세요."); return; }
                String[] keys = !account.admin() && account.active ? new String[]{"maximum_margin_fraction"}
                        : new String[]{"order_quantity", "leverage", "maximum_margin_fraction", "risk_budget_fraction", "stop_loss_fraction", "start_policy"};
                for (String key : keys) if (body.has(key)) current.put(key, body.get(key));
                if (account.admin()) current.put("execution_mode", body.getString("execution_mode")).put("test_wallet_balance", body.getDouble("test_wallet_balance"));
                current.put("version", current.getInt("version") + 1);
                reply = settings(account);
                break;
            }
            case "POST /api/mobile/trading/start":
            case "POST /api/mobile/trading/stop": {
                boolean start = path.endsWith("start");
                if (!account.mode.equals(body.optString("expected_execution_mode")) || account.modeVersion != body.optInt("expected_mode_version", -1)) {
                    fail(exchange, 409, "실행 모드가 변경됐습니다. 다시 확인하세요."); return;
                }
                if (start && account.mode.equals("unselected")) { fail(exchange, 409, "테스트 / 실거래 모드를 먼저 선택하세요."); return; }
                account.active = start;
                if (start) account.startedAt = now();
                reply.put("status", start ? "라이브 시작" : "라이브 중지");
                break;
            }
            case "POST /api/mobile/trading/close-positions": {
                if (account.active) { fail(exchange, 409, "라이브를 먼저 중지하세요."); return; }
                if (!body.optBoolean("confirm") || account.mode.equals("unselected")) { fail(exchange, 400, "청산 확인이 필요합니다."); return; }
                if (!account.mode.equals(body.optString("expected_execution_mode")) || account.modeVersion != body.optInt("expected_mode_version", -1)
                        || !account.settings.getString("symbol").equals(body.optString("expected_symbol"))) {
                    fail(exchange, 409, "계정·모드·종목이 변경됐습니다. 다시 확인하세요."); return;
                }
                account.realized += account.unrealized;
                account.unrealized = account.longQuantity = account.shortQuantity = 0;
                reply.put("message", account.mode.equals("test") ? "BTCUSDT 가상 포지션을 정리했습니다." : "BTCUSDT 미체결 주문을 취소하고 잔여 포지션을 시장가 청산했습니다.");
                break;
            }
            case "GET /api/mobile/briefings": reply.put("items", account.briefings); break;
            case "POST /api/mobile/briefings/ack": {
                JSONObject item = null;
                for (int i = 0; i < account.briefings.length(); i++) {
                    if (account.briefings.getJSONObject(i).getString("id").equals(body.optString("id"))) item = account.briefings.getJSONObject(i);
                }
                if (item == null) { fail(exchange, 404, "알림을 찾을 수 없습니다."); return; }
                item.put("seen", true);
                break;
            }
            default: fail(exchange, 404, "없는 경로입니다."); return;
        }
        if (body != null) STATE.notifyAll();
        send(exchange, 200, reply);
    }

    static JSONObject settings(Account account) {
        JSONObject settings = new JSONObject(account.settings.toString());
        if (!account.admin()) settings.put("execution_mode", account.mode);
        return new JSONObject().put("ok", true).put("settings", settings).put("editable", !account.admin() || !account.active)
                .put("scope", account.admin() ? "공통 설정 · 모든 계정" : "본인 계정 설정")
                .put("blocked_reason", account.admin() && account.active ? "라이브 참여 중에는 공통 설정을 변경할 수 없습니다." : "")
                .put("risk_only", !account.admin() && account.active);
    }

    static JSONObject status(Account account) {
        double now = now(), price = setting("ticker.price").isEmpty() ? 0 : Double.parseDouble(setting("ticker.price"));
        int unread = 0;
        for (int i = 0; i < account.briefings.length(); i++) if (!account.briefings.getJSONObject(i).getBoolean("seen")) unread++;
        boolean selected = !account.mode.equals("unselected");
        JSONObject status = new JSONObject().put("observed_at", now).put("active", account.active).put("execution_mode", account.mode)
                .put("mode_version", account.modeVersion).put("live_ready", true)
                .put("avatar_inbox", new JSONObject().put("available", true).put("unread_recent", unread))
                .put("progress", new JSONObject().put("runtime_state", account.active ? "live" : "stopped").put("started_at", account.startedAt)
                        .put("observed_at", now).put("stale", false).put("latest_step", account.active ? "BTCUSDT 신호 대기" : null))
                .put("position", new JSONObject().put("symbol", "BTCUSDT").put("wallet_balance", account.wallet)
                        .put("unrealized_pnl", account.unrealized).put("realized_pnl", account.realized)
                        .put("total_pnl", account.realized + account.unrealized)
                        .put("pnl_basis_label", account.mode.equals("test") ? "가상 체결 기준" : "거래소 계정 기준")
                        .put("long_quantity", account.longQuantity).put("short_quantity", account.shortQuantity)
                        .put("stale", false).put("observed_at", now))
                .put("portfolio_weights", new JSONObject().put("available", true).put("target_weight", account.active ? 0.25 : 0.0)
                        .put("actual_weight", (account.longQuantity - account.shortQuantity) * price / account.wallet)
                        .put("reason", "현재 스텝 목표 비중").put("signal_at", now))
                .put("close_control", new JSONObject().put("supported", selected).put("symbol", "BTCUSDT")
                        .put("reason", selected ? "" : "실행 모드를 먼저 선택하세요."));
        if (account.expiresAt > 0) status.put("membership", new JSONObject().put("expires_at", account.expiresAt));
        return status;
    }
}
