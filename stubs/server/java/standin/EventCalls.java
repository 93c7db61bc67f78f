/*
 * Stand-in for the app's backend server (test and development use only): the company event calls
 * #22, #23 and #28-#35 (list, detail, sign-up, withdraw, sign-in by Wi-Fi, location or QR code,
 * cancel, Wi-Fi MACs, sign-up list). Every reply is computed from the EventStore and the caller.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class EventCalls {

    private static final int PAGE_SIZE = 10;
    /** How far (metres) a location sign-in may be from the event's position. */
    private static final double SIGN_IN_RADIUS = 500;

    private final StandInServer server;
    private final EventStore store;

    private EventCalls(StandInServer server) throws IOException {
        this.server = server;
        this.store = EventStore.of(server);
    }

    static void register(StandInServer server) throws IOException {
        EventCalls calls = new EventCalls(server);
        server.route("/eop/activity/hasCreateAuth", calls::hasCreateAuth);
        server.route("/eop/activity/list", calls::list);
        server.route("/eop/activity/detail", calls::detail);
        server.route("/eop/activity/join", calls::join);
        server.route("/eop/activity/unJoin", calls::unJoin);
        server.route("/eop/activity/signInWifi", calls::signInWifi);
        server.route("/eop/activity/signIn", calls::signInNormal);
        server.route("/eop/activity/signInCode", calls::signInCode);
        server.route("/eop/activity/cancel", calls::cancel);
        server.route("/eop/activity/updateMacAddress", calls::updateMacAddress);
        server.route("/eop/activity/joinedUsers", calls::joinedUsers);
    }

    /** The event store of this server, for the other event calls. */
    static EventStore store(StandInServer server) throws IOException {
        return EventStore.of(server);
    }

    // ---- Calls ----

    /** #22: ok when the caller may create events. */
    private void hasCreateAuth(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        StandInServer.reply(ex, 200, StandInServer.ok(store.creators.contains(userId)));
    }

    /** #23: one page of a tab (my, join, create, draft), after the cursor limitValues, matching searchKey. */
    private void list(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> p = "POST".equals(ex.getRequestMethod()) ? StandInServer.form(ex) : StandInServer.query(ex);
        String type = p.get("type");
        String key = p.get("searchKey");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject event : store.all()) {
            if (inTab(event, type, userId) && (key == null || event.getString("title").contains(key))) {
                rows.add(listItem(event, userId));
            }
        }
        rows.sort((a, b) -> {
            int c = str(b, "updateDate").compareTo(str(a, "updateDate"));
            return c != 0 ? c : Integer.compare(b.getIntValue("id"), a.getIntValue("id"));
        });
        int from = 0;
        String cursor = p.get("limitValues");
        if (cursor != null && !cursor.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.join(",", rows.get(i).getJSONArray("orderValues").toJavaList(String.class)).equals(cursor)) {
                    from = i + 1;
                }
            }
        }
        List<JSONObject> page = rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size()));
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", page));
    }

    /** #28: the event and the caller's sign-up flags and field values. */
    private void detail(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject event = store.find(String.valueOf(StandInServer.query(ex).get("activityId")));
        if (event == null) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "活动不存在"));
            return;
        }
        JSONObject registerUser = registerUser(event, userId);
        JSONObject signUp = store.signUp(event.getString("id"), userId);
        JSONArray records = new JSONArray();
        for (JSONObject field : fields(event)) {
            records.add(new JSONObject(true).fluentPut("fieldName", field.getString("fieldName"))
                    .fluentPut("fieldValue", signUp == null ? "" : valueOf(signUp, field.getString("id")))
                    .fluentPut("required", field.getIntValue("required"))
                    .fluentPut("filedId", field.getString("id")));
        }
        registerUser.put("extraFieldRecordList", records);
        JSONObject activity = listItem(event, userId);
        JSONObject creator = server.state().userById(event.getString("creatorUserId"));
        activity.put("creatorDesc", creator == null ? "" : creator.getString("empCname"));
        activity.put("publishOfficeFullDesc", creator == null ? "" : orgName(creator.getString("orgId")));
        if (userId.equals(event.getString("creatorUserId"))) {
            activity.put("activityOperate", "S".equals(event.getString("status")) ? "1" : "0");
        }
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue",
                new JSONObject(true).fluentPut("registerUser", registerUser).fluentPut("activity", activity)));
    }

    /** #29: signs the caller up with the custom field values (required ones must be filled). */
    private void join(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> q = StandInServer.query(ex);
        JSONObject event = store.find(String.valueOf(q.get("activityId")));
        if (event == null || !"true".equals(registerUser(event, userId).getString("canJoin"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "当前不能报名该活动"));
            return;
        }
        // The app encodes the JSON itself before the query builder encodes it again.
        String raw = q.get("extraFieldValues");
        if (raw != null && !raw.startsWith("[")) {
            raw = URLDecoder.decode(raw, "UTF-8");
        }
        JSONArray values = raw == null || raw.isEmpty() ? new JSONArray() : JSON.parseArray(raw);
        JSONObject signUp = new JSONObject(true).fluentPut("activityId", event.getString("id"))
                .fluentPut("userId", userId).fluentPut("extraFieldValues", values);
        for (JSONObject field : fields(event)) {
            if (field.getIntValue("required") == 1 && valueOf(signUp, field.getString("id")).isEmpty()) {
                StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "请输入" + field.getString("fieldName")));
                return;
            }
        }
        synchronized (store) {
            JSONObject old = store.signUp(event.getString("id"), userId);
            if (old != null) {
                store.signUps.remove(old);
            }
            signUp.put("status", "J");
            signUp.put("registerTime", now());
            store.signUps.add(signUp);
        }
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "报名成功"));
    }

    /** #30: withdraws the caller's sign-up while that is still allowed. */
    private void unJoin(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject event = store.find(String.valueOf(StandInServer.query(ex).get("activityId")));
        if (event == null || !"true".equals(registerUser(event, userId).getString("canUnJoin"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "当前不能取消报名"));
            return;
        }
        store.signUp(event.getString("id"), userId).put("status", "R");
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "已取消报名"));
    }

    /** #31: sign-in of a Wi-Fi ("M") event; the app has matched the connected Wi-Fi's MAC. */
    private void signInWifi(HttpExchange ex) throws IOException {
        signIn(ex, "M", null);
    }

    /** #32: sign-in of a location ("N") event, within SIGN_IN_RADIUS of the event's position when it has one. */
    private void signInNormal(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        JSONObject event = store.find(String.valueOf(q.get("activityId")));
        String refusal = null;
        if (event != null && (event.getDoubleValue("positionX") != 0 || event.getDoubleValue("positionY") != 0)) {
            double metres = distance(Double.parseDouble(q.get("positionX")), Double.parseDouble(q.get("positionY")),
                    event.getDoubleValue("positionX"), event.getDoubleValue("positionY"));
            if (metres > SIGN_IN_RADIUS) {
                refusal = "不在活动签到范围内";
            }
        }
        signIn(ex, "N", refusal);
    }

    /** Sign-in of a QR-code ("Q") event: the scanned code must be the event's sign-in code. */
    private void signInCode(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        JSONObject event = store.find(String.valueOf(q.get("activityId")));
        String expected = event == null ? null : event.getString("signInCode");
        boolean match = event != null && String.valueOf(q.get("code")).equals(expected != null ? expected : event.getString("id"));
        signIn(ex, "Q", match ? null : "签到码无效");
    }

    private void signIn(HttpExchange ex, String signInType, String refusal) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject event = store.find(String.valueOf(StandInServer.query(ex).get("activityId")));
        if (event == null || !signInType.equals(event.getString("signInType"))
                || !"true".equals(registerUser(event, userId).getString("canSignIn"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "当前不能签到"));
            return;
        }
        if (refusal != null) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", refusal));
            return;
        }
        JSONObject signUp = store.signUp(event.getString("id"), userId);
        signUp.put("status", "C");
        signUp.put("signInTime", now());
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "签到成功").fluentPut("objValue",
                new JSONObject(true).fluentPut("registerUser", registerUser(event, userId))));
    }

    /** #33: the creator cancels a published event, giving a reason. */
    private void cancel(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject body = StandInServer.json(ex);
        JSONObject event = store.find(String.valueOf(body.getString("activityId")));
        if (event == null || !userId.equals(event.getString("creatorUserId"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "无权取消该活动"));
            return;
        }
        if (!"S".equals(event.getString("status"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "FAIL_DELETE"));
            return;
        }
        event.put("status", "R");
        event.put("cancelRemark", body.getString("cancelRemark"));
        event.put("updateDate", now());
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "活动已取消"));
    }

    /** #34: the creator replaces the Wi-Fi MACs ("a;b") of a Wi-Fi event. */
    private void updateMacAddress(HttpExchange ex) throws IOException {
        String userId = server.userIdFor(ex);
        if (userId == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        Map<String, String> q = StandInServer.query(ex);
        JSONObject event = store.find(String.valueOf(q.get("activityId")));
        if (event == null || !userId.equals(event.getString("creatorUserId")) || !"M".equals(event.getString("signInType"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "无权修改该活动"));
            return;
        }
        event.put("macAddress", q.get("macAddress"));
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "保存成功"));
    }

    /** #35: the users signed up for the event (withdrawn ones excluded), in sign-up order. */
    private void joinedUsers(HttpExchange ex) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONArray rows = new JSONArray();
        for (JSONObject signUp : store.signUps(String.valueOf(StandInServer.query(ex).get("activityId")))) {
            JSONObject user = server.state().userById(signUp.getString("userId"));
            if (user != null && !"R".equals(signUp.getString("status"))) {
                rows.add(new JSONObject(true).fluentPut("userName", user.getString("empCname"))
                        .fluentPut("loginName", user.getString("empAdname"))
                        .fluentPut("mobile", user.getString("mphone"))
                        .fluentPut("officeName", orgName(user.getString("orgId"))));
            }
        }
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", rows));
    }

    // ---- Rules ----

    /** Whether the caller may see the event at all: creator, or listed by user or office, or no list given. */
    private boolean visible(JSONObject event, String userId) {
        if (userId.equals(event.getString("creatorUserId"))) {
            return true;
        }
        JSONArray userIds = event.getJSONArray("userIds");
        String offices = event.getString("selectOfficeIds");
        boolean noList = (userIds == null || userIds.isEmpty()) && (offices == null || offices.isEmpty());
        JSONObject user = server.state().userById(userId);
        return noList || (userIds != null && userIds.contains(userId))
                || (offices != null && user != null && ("," + offices + ",").contains("," + user.getString("orgId") + ","));
    }

    private boolean inTab(JSONObject event, String type, String userId) {
        boolean mine = userId.equals(event.getString("creatorUserId"));
        boolean draft = "D".equals(event.getString("status"));
        switch (String.valueOf(type)) {
            case "my":
                return !draft && visible(event, userId);
            case "join":
                return !draft && store.signUp(event.getString("id"), userId) != null;
            case "create":
                return !draft && mine;
            case "draft":
                return draft && mine;
            default:
                return false;
        }
    }

    /** The event as a list row for the caller: stored fields plus hot, expire, registerUserCount, userStatus and orderValues. */
    private JSONObject listItem(JSONObject event, String userId) {
        JSONObject item = new JSONObject(true);
        item.putAll(event);
        int max = event.getIntValue("maxUserCount");
        item.put("hot", max > 0 && joinedCount(event) * 2 >= max ? "1" : "0");
        item.put("expire", now().compareTo(str(event, "activeDateStart")) < 0 ? "0" : "1");
        item.put("registerUserCount", String.valueOf(joinedCount(event)));
        JSONObject signUp = store.signUp(event.getString("id"), userId);
        String userStatus = signUp == null ? "P" : signUp.getString("status");
        item.put("userStatus", userStatus);
        item.put("userStatusDesc", "J".equals(userStatus) ? "已报名" : "C".equals(userStatus) ? "已签到"
                : "R".equals(userStatus) ? "取消报名" : "未报名");
        JSONArray orderValues = new JSONArray();
        orderValues.add(event.getString("updateDate"));
        orderValues.add(event.getString("id"));
        item.put("orderValues", orderValues);
        return item;
    }

    /**
     * The caller's flags. canJoin: "true" while the event is published, visible, before the cut-off and
     * not full, and the caller is not signed up; "joined" once signed up and withdrawing is no longer
     * possible; "" while withdrawing is possible (so canUnJoin decides). canSignIn: "true" for a signed-up
     * caller until the event ends, "signed" after signing in.
     */
    private JSONObject registerUser(JSONObject event, String userId) {
        JSONObject signUp = store.signUp(event.getString("id"), userId);
        String status = signUp == null ? "P" : signUp.getString("status");
        String now = now();
        boolean published = "S".equals(event.getString("status"));
        boolean open = published && visible(event, userId) && now.compareTo(str(event, "registerCutDate")) < 0;
        boolean running = published && now.compareTo(str(event, "activeDateEnd")) < 0;
        String canJoin;
        String canUnJoin;
        if ("J".equals(status) || "C".equals(status)) {
            boolean canLeave = "J".equals(status) && open;
            canJoin = canLeave ? "" : "joined";
            canUnJoin = canLeave ? "true" : "false";
        } else {
            boolean full = joinedCount(event) >= event.getIntValue("maxUserCount");
            canJoin = open && !full ? "true" : "false";
            canUnJoin = "R".equals(status) ? "canceled" : "false";
        }
        String canSignIn = "C".equals(status) ? "signed" : "J".equals(status) && running ? "true" : "false";
        return new JSONObject(true).fluentPut("canJoin", canJoin).fluentPut("canUnJoin", canUnJoin)
                .fluentPut("canSignIn", canSignIn);
    }

    private int joinedCount(JSONObject event) {
        int n = 0;
        for (JSONObject signUp : store.signUps(event.getString("id"))) {
            if (!"R".equals(signUp.getString("status"))) {
                n++;
            }
        }
        return n;
    }

    private static List<JSONObject> fields(JSONObject event) {
        JSONArray list = event.getJSONArray("extraFieldList");
        return list == null ? new ArrayList<JSONObject>() : list.toJavaList(JSONObject.class);
    }

    /** The value the sign-up holds for the field ("" when none). */
    private static String valueOf(JSONObject signUp, String fieldId) {
        JSONArray values = signUp.getJSONArray("extraFieldValues");
        for (int i = 0; values != null && i < values.size(); i++) {
            JSONObject value = values.getJSONObject(i);
            if (String.valueOf(fieldId).equals(value.getString("fieldId"))) {
                return value.getString("fieldValue") == null ? "" : value.getString("fieldValue").trim();
            }
        }
        return "";
    }

    private String orgName(String orgId) {
        for (JSONObject org : server.state().orgs) {
            if (org.getString("id").equals(orgId)) {
                return org.getString("objname");
            }
        }
        return "";
    }

    private static String str(JSONObject json, String key) {
        String value = json.getString(key);
        return value == null ? "" : value;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** Great-circle distance in metres between two latitude/longitude points. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
