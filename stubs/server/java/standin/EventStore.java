/*
 * Stand-in for the app's backend server (test and development use only): the company events
 * (activities) shared by EventCalls and the other event calls, seeded from stubs/server/events.json.
 * Reach it with EventStore.of(server) (or EventCalls.store(server)).
 * An event is kept as the JSON the app reads and sends (#24/#25 fields: id, title, picture, qrCodeUrl,
 * content, addressDesc, addressDetail, activeDateStart, activeDateEnd, registerCutDate ("yyyy-MM-dd HH:mm"),
 * maxUserCount, randomUserCount, dpName, selectOfficeIds, selectLevels, userIds, signInType, macAddress,
 * notifyType, positionX, positionY, extraFieldList [{"id","fieldName","required","sort"}]) plus
 * "creatorUserId", "status" ("D" draft, "S" published, "R" cancelled), "cancelRemark" and
 * "updateDate" ("yyyy-MM-dd HH:mm", the list order). Fields that depend on the caller (userStatus,
 * registerUserCount, activityOperate, ...) are computed by EventCalls when it replies.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class EventStore {

    private static final Map<State, EventStore> STORES = new WeakHashMap<>();

    private final List<JSONObject> events = new ArrayList<>();
    /** Sign-ups: {"activityId","userId","registerTime","extraFieldValues":[{"fieldId","fieldValue"}],"signed":bool}. */
    final List<JSONObject> signUps = new ArrayList<>();
    /** User ids that may create events. */
    final List<String> creators = new ArrayList<>();
    private int lastId;

    /** The event store of this server (created from events.json on first use). */
    static synchronized EventStore of(StandInServer server) throws IOException {
        EventStore store = STORES.get(server.state());
        if (store == null) {
            store = new EventStore(new File(server.state().dataDir, "events.json"));
            STORES.put(server.state(), store);
        }
        return store;
    }

    private EventStore(File seed) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("events");
        for (int i = 0; i < list.size(); i++) {
            JSONObject event = list.getJSONObject(i);
            events.add(event);
            lastId = Math.max(lastId, Integer.parseInt(event.getString("id")));
        }
        JSONArray users = data.getJSONArray("creators");
        for (int i = 0; i < users.size(); i++) {
            creators.add(users.getString(i));
        }
        JSONArray seeded = data.getJSONArray("signUps");
        for (int i = 0; seeded != null && i < seeded.size(); i++) {
            signUps.add(seeded.getJSONObject(i));
        }
    }

    /** The event with this id, or null. */
    synchronized JSONObject find(String id) {
        for (JSONObject event : events) {
            if (event.getString("id").equals(id)) {
                return event;
            }
        }
        return null;
    }

    /** A copy of the event list, newest first. */
    synchronized List<JSONObject> all() {
        return new ArrayList<>(events);
    }

    /** Adds an event at the top of the list; give it an id from nextId() first. */
    synchronized void add(JSONObject event) {
        events.add(0, event);
    }

    /** Removes the event and its sign-ups; false when there was none. */
    synchronized boolean remove(String id) {
        JSONObject event = find(id);
        if (event == null) {
            return false;
        }
        events.remove(event);
        signUps.removeIf(s -> id.equals(s.getString("activityId")));
        return true;
    }

    /** A fresh event id. */
    synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /** The caller's sign-up for the event, or null. */
    synchronized JSONObject signUp(String activityId, String userId) {
        for (JSONObject s : signUps) {
            if (activityId.equals(s.getString("activityId")) && userId.equals(s.getString("userId"))) {
                return s;
            }
        }
        return null;
    }

    /** The sign-ups of the event, in sign-up order. */
    synchronized List<JSONObject> signUps(String activityId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : signUps) {
            if (activityId.equals(s.getString("activityId"))) {
                list.add(s);
            }
        }
        return list;
    }
}
