/*
 * Stand-in for the app's backend server (test and development use only): the chat history.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.chat.ChatHost;

/**
 * Chat logs seeded from chat.json, in time order. A log as served:
 * {"msgId","from" (sender id),"to" (receiver id, or the room id),"time" ("yyyy-MM-dd HH:mm:ss.SSS"),
 * "body" (the message JSON: "mtype","ctype" (0 single, 1 group),"content" ({"text"} or
 * {"name","url"}),"timestamp")}; a reply's "objValue" is a page of them as JSON text, oldest first
 * (read by the app's JSONConvert.json2MessageBean). The chat stand-in (ChatHost) is seeded with the
 * same logs and with the rooms of chat.json. A single chat is the logs between "sender" and
 * "receiver" either way; a group chat the logs to "roomName". All calls need a live token.
 * <ul>
 * <li>near (#36; "timeNow"): the conversation's logs of timeNow's day, up to 20 at or before timeNow
 * and 20 after;</li>
 * <li>older (#37 history; "endTime", "size"): the last size logs before endTime; an empty page is
 * "[]", for which the app says there is no more;</li>
 * <li>newer (#37; "startTime", "size"): the first size logs after startTime; an empty page is "",
 * which the app reads as nothing newer.</li>
 * </ul>
 */
final class ChatCalls {

    private static final int NEAR_SIZE = 20;

    private final List<JSONObject> logs = new ArrayList<>();

    private ChatCalls(State state) throws IOException {
        File seedFile = new File(state.dataDir, "chat.json");
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        JSONArray seed = data.getJSONArray("logs");
        for (int i = 0; i < seed.size(); i++) {
            JSONObject item = seed.getJSONObject(i);
            boolean group = item.containsKey("room");
            JSONObject content = item.containsKey("text")
                    ? new JSONObject(true).fluentPut("text", item.getString("text"))
                    : new JSONObject(true).fluentPut("name", item.getString("name")).fluentPut("url", item.getString("url"));
            if (item.containsKey("url")) {
                // The file a file message points at, for the app's download.
                state.files.put(item.getString("url"), ("stand-in " + item.getString("name")).getBytes(StandardCharsets.UTF_8));
            }
            JSONObject body = new JSONObject(true).fluentPut("mtype", item.getString("mtype"))
                    .fluentPut("ctype", group ? 1 : 0).fluentPut("content", content)
                    .fluentPut("timestamp", item.getString("time"));
            logs.add(new JSONObject(true).fluentPut("msgId", item.getString("msgId"))
                    .fluentPut("from", item.getString("from"))
                    .fluentPut("to", group ? item.getString("room") : item.getString("to"))
                    .fluentPut("time", item.getString("time")).fluentPut("body", body));
        }
        logs.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
        // The chat server holds the same messages, waiting for their receivers, and the rooms.
        ChatHost.get().seed(logs, data.getJSONArray("rooms"));
    }

    static void register(StandInServer server) throws IOException {
        final ChatCalls chat = new ChatCalls(server.state());
        server.route("/eop/im/chatLog/getNearChatLogs", ex -> chat.near(server, ex, false));
        server.route("/eop/im/groupChatLog/getNearGroupChatLogs", ex -> chat.near(server, ex, true));
        server.route("/eop/im/chatLog/getHistoryChatLogs", ex -> chat.older(server, ex, false));
        server.route("/eop/im/groupChatLog/getHistoryGroupChatLogs", ex -> chat.older(server, ex, true));
        server.route("/eop/im/chatLog/getChatLogs", ex -> chat.newer(server, ex, false));
        server.route("/eop/im/groupChatLog/getGroupChatLogs", ex -> chat.newer(server, ex, true));
    }

    private void near(StandInServer server, HttpExchange ex, boolean group) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String timeNow = StandInServer.query(ex).get("timeNow");
        List<JSONObject> before = new ArrayList<>();
        List<JSONObject> after = new ArrayList<>();
        for (JSONObject log : conversation(StandInServer.query(ex), group)) {
            String time = log.getString("time");
            if (time.startsWith(timeNow.substring(0, 10))) {
                (time.compareTo(timeNow) <= 0 ? before : after).add(log);
            }
        }
        List<JSONObject> page = new ArrayList<>(before.subList(Math.max(0, before.size() - NEAR_SIZE), before.size()));
        page.addAll(after.subList(0, Math.min(NEAR_SIZE, after.size())));
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", JSON.toJSONString(page)));
    }

    private void older(StandInServer server, HttpExchange ex, boolean group) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> query = StandInServer.query(ex);
        List<JSONObject> before = new ArrayList<>();
        for (JSONObject log : conversation(query, group)) {
            if (log.getString("time").compareTo(query.get("endTime")) < 0) {
                before.add(log);
            }
        }
        int size = Integer.parseInt(query.get("size"));
        List<JSONObject> page = before.subList(Math.max(0, before.size() - size), before.size());
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", JSON.toJSONString(page)));
    }

    private void newer(StandInServer server, HttpExchange ex, boolean group) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> query = StandInServer.query(ex);
        List<JSONObject> page = new ArrayList<>();
        int size = Integer.parseInt(query.get("size"));
        for (JSONObject log : conversation(query, group)) {
            if (page.size() < size && log.getString("time").compareTo(query.get("startTime")) > 0) {
                page.add(log);
            }
        }
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", page.isEmpty() ? "" : JSON.toJSONString(page)));
    }

    /** The logs of the room ("roomName"), or of the single chat between "sender" and "receiver". */
    private List<JSONObject> conversation(Map<String, String> query, boolean group) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject log : logs) {
            String from = log.getString("from");
            String to = log.getString("to");
            boolean inGroup = log.getJSONObject("body").getIntValue("ctype") == 1;
            if (group ? inGroup && to.equals(query.get("roomName"))
                    : !inGroup && (from.equals(query.get("sender")) && to.equals(query.get("receiver"))
                            || from.equals(query.get("receiver")) && to.equals(query.get("sender")))) {
                list.add(log);
            }
        }
        return list;
    }
}
