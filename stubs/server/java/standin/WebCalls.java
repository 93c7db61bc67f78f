/*
 * Stand-in for the app's backend server (test and development use only): the web module calls,
 * #38 (module-usage log, POST with token, no body) and #43 (attachment download from a web page,
 * GET with token and the page's cookies). Attachments are seeded from stubs/server/web.json.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebCalls {

    static final String MODULE_LOG = "/eop/service/serviceApp/savemodulelog/app/";
    static final String ATTACHMENT = "/eop/web/attachment/";

    /** Per server state: the module-usage logs and the attachment downloads received. */
    private static final Map<State, WebCalls> CALLS = new WeakHashMap<>();

    private final JSONObject attachments;
    private final List<JSONObject> moduleLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> downloads = Collections.synchronizedList(new ArrayList<JSONObject>());

    private WebCalls(File seed) throws IOException {
        attachments = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("attachments");
    }

    static void register(final StandInServer server) throws IOException {
        WebCalls calls = new WebCalls(new File(server.state().dataDir, "web.json"));
        synchronized (CALLS) {
            CALLS.put(server.state(), calls);
        }
        server.route(MODULE_LOG, ex -> calls.moduleLog(server, ex));
        server.route(ATTACHMENT, ex -> calls.attachment(server, ex));
    }

    /** The module-usage logs received, oldest first: {"userId","moduleId","action"}. */
    public static List<JSONObject> moduleLogs(StandInServer server) {
        return of(server).moduleLogs;
    }

    /** The attachment downloads served, oldest first: {"userId","name","cookie"}. */
    public static List<JSONObject> downloads(StandInServer server) {
        return of(server).downloads;
    }

    /** The names of the attachments served, for the portal page's links. */
    static Set<String> attachmentNames(StandInServer server) {
        return of(server).attachments.keySet();
    }

    private static WebCalls of(StandInServer server) {
        synchronized (CALLS) {
            return CALLS.get(server.state());
        }
    }

    // #38 .../savemodulelog/app/{moduleId}/{action}: records one use of a module by the caller.
    private void moduleLog(StandInServer server, HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String[] parts = ex.getRequestURI().getPath().substring(MODULE_LOG.length()).split("/");
        if (!"POST".equals(ex.getRequestMethod()) || parts.length != 2) {
            StandInServer.reply(ex, 400, StandInServer.message("bad request"));
            return;
        }
        moduleLogs.add(new JSONObject(true).fluentPut("userId", userId).fluentPut("moduleId", parts[0])
                .fluentPut("action", parts[1]));
        StandInServer.reply(ex, 200, StandInServer.ok(true));
    }

    // #43 /eop/web/attachment/{name}: the attachment's bytes, for a logged-in caller.
    private void attachment(StandInServer server, HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String name = ex.getRequestURI().getPath().substring(ATTACHMENT.length());
        String text = attachments.getString(name);
        if (text == null) {
            StandInServer.reply(ex, 404, StandInServer.message("not found"));
            return;
        }
        downloads.add(new JSONObject(true).fluentPut("userId", userId).fluentPut("name", name)
                .fluentPut("cookie", ex.getRequestHeaders().getFirst("Cookie")));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
