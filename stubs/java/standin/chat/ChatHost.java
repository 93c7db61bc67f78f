/*
 * Plain stand-in for the chat (XMPP) server this project lacks (test and development use only):
 * an in-process host that keeps which users are online, the rooms (with, for a meeting group, each
 * member's name in that room), and the messages waiting for each user, which it hands over once
 * that user logs in. A login is accepted only when the backend server at the address the session
 * was opened with holds its token (its token check, /eop/login/checkToken); nothing else goes over
 * the network. The stand-in backend server seeds it from its chat logs (stubs/server/chat.json)
 * when it starts.
 */
package standin.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ChatHost {

    private static final ChatHost INSTANCE = new ChatHost();

    /** Sessions that are connected and logged in. */
    private final Set<Session> online = new CopyOnWriteArraySet<>();
    /**
     * The rooms: {"id","subject","type","members" (user ids)}; a meeting (type 4) also has "names"
     * (user id -> the member's name in that room).
     */
    private JSONArray rooms = new JSONArray();
    /** User id -> the chat logs waiting for that user, oldest first. */
    private final Map<String, List<JSONObject>> waiting = new HashMap<>();

    private ChatHost() {
    }

    public static ChatHost get() {
        return INSTANCE;
    }

    /**
     * Replaces the rooms and the waiting messages. A chat log ({"msgId","from","to","time","body"},
     * oldest first) to a room waits for each member of the room but the sender; any other log waits
     * for its receiver.
     */
    public synchronized void seed(List<JSONObject> logs, JSONArray rooms) {
        this.rooms = rooms;
        waiting.clear();
        for (JSONObject log : logs) {
            JSONObject room = room(log.getString("to"));
            List<Object> receivers = room != null ? room.getJSONArray("members") : new JSONArray().fluentAdd(log.getString("to"));
            for (Object receiver : receivers) {
                if (!receiver.equals(log.getString("from"))) {
                    waiting.computeIfAbsent((String) receiver, k -> new ArrayList<>()).add(log);
                }
            }
        }
    }

    private JSONObject room(String id) {
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.getJSONObject(i).getString("id").equals(id)) {
                return rooms.getJSONObject(i);
            }
        }
        return null;
    }

    /** A session to an empty or missing host address is never connected. */
    public Session open(String host) {
        return new Session(host);
    }

    public boolean isOnline(String user) {
        for (Session s : online) {
            if (user != null && user.equals(s.user)) {
                return true;
            }
        }
        return false;
    }

    public final class Session {

        private final String host;
        private volatile boolean connected;
        private volatile String user;

        private Session(String host) {
            this.host = host;
            this.connected = host != null && !host.isEmpty();
        }

        public boolean isConnected() {
            return connected;
        }

        public synchronized void login(String user, String token) {
            if (!connected) {
                throw new IllegalStateException("not connected");
            }
            if (user == null || user.isEmpty() || token == null || token.isEmpty() || !tokenHeld(token)) {
                throw new IllegalStateException("login refused");
            }
            this.user = user;
            online.add(this);
        }

        /** Asks the backend server's token check; false when it answers no or can't be reached. */
        private boolean tokenHeld(String token) {
            String base = host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host;
            try {
                HttpURLConnection check = (HttpURLConnection) new URL(base + "/eop/login/checkToken").openConnection();
                check.setRequestProperty("token", token);
                try (InputStream in = check.getInputStream()) {
                    return JSON.<JSONObject>parseObject(in, JSONObject.class).getBooleanValue("ok");
                } finally {
                    check.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        public boolean isAuthenticated() {
            return user != null;
        }

        public String user() {
            return user;
        }

        /**
         * Hands over the messages waiting for the logged-in user, as a JSON array of chat logs,
         * oldest first; each is handed over once.
         */
        public String takeWaiting() {
            String me = loggedIn();
            synchronized (ChatHost.this) {
                List<JSONObject> logs = waiting.remove(me);
                return JSON.toJSONString(logs != null ? logs : new ArrayList<>());
            }
        }

        /**
         * The rooms the logged-in user is a member of, as a JSON array of {"id","subject","type"}; a
         * meeting (type 4) also carries "names", each member's name in that room by user id.
         */
        public String rooms() {
            String me = loggedIn();
            JSONArray mine = new JSONArray();
            synchronized (ChatHost.this) {
                for (int i = 0; i < rooms.size(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    if (room.getJSONArray("members").contains(me)) {
                        JSONObject item = new JSONObject(true).fluentPut("id", room.getString("id"))
                                .fluentPut("subject", room.getString("subject")).fluentPut("type", room.getIntValue("type"));
                        if (room.getIntValue("type") == 4) {
                            item.put("names", room.getJSONObject("names"));
                        }
                        mine.add(item);
                    }
                }
            }
            return mine.toJSONString();
        }

        private String loggedIn() {
            String me = user;
            if (me == null) {
                throw new IllegalStateException("not logged in");
            }
            return me;
        }

        public synchronized void close() {
            online.remove(this);
            connected = false;
            user = null;
        }
    }
}
