/*
 * Stand-in for the app's backend server (test and development use only): creating and editing
 * company events — load for edit (#24), save a draft or publish (#25), delete (#26) and the
 * picture upload (#27). Events live in the shared EventStore; uploads in State.files.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EventCreateCalls {

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final StandInServer server;
    private final EventStore store;

    private EventCreateCalls(StandInServer server) throws IOException {
        this.server = server;
        this.store = EventStore.of(server);
    }

    static void register(StandInServer server) throws IOException {
        final EventCreateCalls calls = new EventCreateCalls(server);
        server.route("/eop/activity/get", calls::get);
        server.route("/eop/activity/save", ex -> calls.save(ex, false));
        server.route("/eop/activity/submit", ex -> calls.save(ex, true));
        server.route("/eop/activity/deleteDraft", calls::delete);
        server.route("/eop/upload", calls::upload);
    }

    /** #24: the caller's own event, for the editor. */
    private void get(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject event = store.find(String.valueOf(StandInServer.query(ex).get("activityId")));
        if (event == null || !userId.equals(event.getString("creatorUserId"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "活动不存在"));
            return;
        }
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", event));
    }

    /**
     * #25: stores the sent fields as a new event or over the caller's own one. Submit publishes
     * ("S"); a save keeps a published event published and anything else a draft ("D"). New custom
     * fields get ids; userCount is the number of participants sent.
     */
    private void save(HttpExchange ex, boolean submit) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject body = StandInServer.json(ex);
        if (!store.creators.contains(userId)) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "没有创建活动的权限"));
            return;
        }
        JSONObject event;
        String id = body.getString("id");
        if (id == null || id.isEmpty()) {
            event = new JSONObject(true);
            event.put("id", store.nextId());
            event.put("creatorUserId", userId);
            store.add(event);
        } else {
            event = store.find(id);
            if (event == null || !userId.equals(event.getString("creatorUserId"))) {
                StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "无权修改该活动"));
                return;
            }
        }
        body.remove("id");
        event.putAll(body);
        JSONArray fields = event.getJSONArray("extraFieldList");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.getString("id") == null) {
                field.put("id", UUID.randomUUID().toString().replace("-", ""));
            }
        }
        JSONArray userIds = event.getJSONArray("userIds");
        event.put("userCount", userIds == null ? 0 : userIds.size());
        event.put("status", submit || "S".equals(event.getString("status")) ? "S" : "D");
        event.put("updateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", event));
    }

    /** #26: the creator deletes the event (a draft, or from the detail screen any own event). */
    private void delete(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject event = store.find(String.valueOf(StandInServer.form(ex).get("activityId")));
        if (event == null || !userId.equals(event.getString("creatorUserId"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "无权删除该活动"));
            return;
        }
        store.remove(event.getString("id"));
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "删除成功"));
    }

    /** #27: keeps the multipart part "file" under a new name, served at /eop/files/<name>. */
    private void upload(HttpExchange ex) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps every byte to one char and back, so the file bytes survive the split.
        String body = new String(StandInServer.body(ex), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) {
                continue;
            }
            Matcher m = FILE_NAME.matcher(part.substring(0, head));
            String ext = m.find() && m.group(1).lastIndexOf('.') >= 0 ? m.group(1).substring(m.group(1).lastIndexOf('.')) : "";
            String name = "upload/" + UUID.randomUUID().toString().replace("-", "") + ext;
            server.state().files.put(name, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            JSONArray reply = new JSONArray();
            reply.add(new JSONObject(true).fluentPut("uName", name));
            StandInServer.reply(ex, 200, reply);
            return;
        }
        StandInServer.reply(ex, 400, StandInServer.message("no file"));
    }
}
