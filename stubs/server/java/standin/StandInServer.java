/*
 * Stand-in for the app's backend server (test and development use only). It answers the app's
 * calls (paths from CommConstants) on 127.0.0.1, computing each reply from the in-memory State.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** A call handler; it must send one reply through the exchange. */
    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static final String EXPIRED_MESSAGE = "用户认证信息已过期，请重新登录";
    private static final String[] LOGIN_USER_FIELDS = {"id", "empAdname", "empCname", "empId", "gender",
            "callCount", "mail", "change_user_name", "avatar", "mphone", "secret", "orgId"};

    private final State state;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Path -> handler. A key ending with "/" matches every path below it; others match exactly. */
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** Every call received, in order, as "METHOD /path" (for tests). */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private StandInServer(State state, int port) throws IOException {
        this.state = state;
        routes.put("/eop/app/company", this::company);
        routes.put("/eop/app/loading", this::loading);
        routes.put("/eop/files/", this::files);
        routes.put("/eop/login/checkToken", this::checkToken);
        routes.put("/eop/login/verify", this::loginVerify);
        routes.put("/eop/login/success", this::loginSuccess);
        routes.put("/eop/studio/logout", this::logout);
        // Later areas register their calls here, one line each: XxxCalls.register(this);
        EventCalls.register(this);
        AccountCalls.register(this);
        EventCreateCalls.register(this);
        WebCalls.register(this);
        OrgSyncCalls.register(this);
        ChatCalls.register(this);
        WorkbenchCalls.register(this);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
    }

    public static StandInServer start(int port) throws IOException {
        File data = new File(System.getProperty("standin.data", "stubs/server/data.json"));
        StandInServer server = new StandInServer(new State(data), port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the value the app stores as its "ip" setting. */
    public String base() {
        return "127.0.0.1:" + port();
    }

    public State state() {
        return state;
    }

    /** The calls received so far, in order, as "METHOD /path". */
    public List<String> calls() {
        return calls;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("stand-in server on http://" + server.base());
        Thread.currentThread().join();
    }

    // ---- Dispatch ----

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestURI());
        calls.add(ex.getRequestMethod() + " " + path);
        try {
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                String key = route.getKey();
                if (key.endsWith("/") ? path.startsWith(key) : path.equals(key)) {
                    route.getValue().handle(ex);
                    return;
                }
            }
            reply(ex, 404, message("not found"));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- Calls ----

    private void company(HttpExchange ex) throws IOException {
        reply(ex, 200, ok(true).fluentPut("objValue", state.company));
    }

    private void loading(HttpExchange ex) throws IOException {
        reply(ex, 200, ok(true).fluentPut("objValue", state.loading));
    }

    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/eop/files/".length());
        byte[] bytes = state.file(path);
        if (bytes == null) {
            reply(ex, 404, message("not found"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(path);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void checkToken(HttpExchange ex) throws IOException {
        reply(ex, 200, ok(userIdFor(ex) != null));
    }

    private void loginVerify(HttpExchange ex) throws IOException {
        JSONObject body = json(ex);
        JSONObject user = state.userByLogin(body.getString("username"));
        if (user == null || !user.getString("password").equals(body.getString("password"))) {
            reply(ex, 200, ok(false).fluentPut("value", "用户名或密码错误"));
            return;
        }
        JSONObject info = new JSONObject(true);
        for (String field : LOGIN_USER_FIELDS) {
            info.put(field, user.get(field));
        }
        info.put("openFireToken", state.newSession(user.getString("id")));
        String ticket = UUID.randomUUID().toString().replace("-", "");
        reply(ex, 200, ok(true).fluentPut("value", ticket).fluentPut("objValue", info));
    }

    private void loginSuccess(HttpExchange ex) throws IOException {
        String userId = userIdFor(ex);
        if (userId == null) {
            replyExpired(ex);
            return;
        }
        JSONObject user = state.userByLogin(json(ex).getString("username"));
        reply(ex, 200, ok(user != null && user.getString("id").equals(userId)));
    }

    private void logout(HttpExchange ex) throws IOException {
        state.expireSessions(query(ex).get("userId"));
        reply(ex, 200, ok(true));
    }

    // ---- Helpers for handlers ----

    /** Adds a call; a path ending with "/" matches every path below it. */
    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The user id of the caller's live session (header "token"), or null when not authenticated. */
    String userIdFor(HttpExchange ex) {
        return state.userIdForToken(ex.getRequestHeaders().getFirst("token"));
    }

    /** The reply the app treats as an expired token. */
    static void replyExpired(HttpExchange ex) throws IOException {
        reply(ex, 200, new JSONObject(true).fluentPut("type", "0").fluentPut("message", EXPIRED_MESSAGE));
    }

    static JSONObject ok(boolean ok) {
        return new JSONObject(true).fluentPut("ok", ok);
    }

    static JSONObject message(String text) {
        return new JSONObject(true).fluentPut("message", text);
    }

    static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** The request body parsed as a JSON object (empty when there is no body). */
    static JSONObject json(HttpExchange ex) throws IOException {
        JSONObject json = JSON.parseObject(new String(body(ex), StandardCharsets.UTF_8));
        return json != null ? json : new JSONObject();
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        return params(ex.getRequestURI().getRawQuery());
    }

    /** The request body read as application/x-www-form-urlencoded. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        return params(new String(body(ex), StandardCharsets.UTF_8));
    }

    static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }
}
