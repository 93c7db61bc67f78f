/*
 * Plain stand-in for the chat (XMPP) server this project lacks (test and development use only):
 * an in-process host that keeps which users are online. Nothing goes over the network.
 */
package standin.chat;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ChatHost {

    private static final ChatHost INSTANCE = new ChatHost();

    /** Sessions that are connected and logged in. */
    private final Set<Session> online = new CopyOnWriteArraySet<>();

    private ChatHost() {
    }

    public static ChatHost get() {
        return INSTANCE;
    }

    /** A session to an empty or missing host address is never connected. */
    public Session open(String host) {
        return new Session(host != null && !host.isEmpty());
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

        private volatile boolean connected;
        private volatile String user;

        private Session(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }

        public synchronized void login(String user, String token) {
            if (!connected) {
                throw new IllegalStateException("not connected");
            }
            if (user == null || user.isEmpty() || token == null || token.isEmpty()) {
                throw new IllegalStateException("login refused");
            }
            this.user = user;
            online.add(this);
        }

        public boolean isAuthenticated() {
            return user != null;
        }

        public String user() {
            return user;
        }

        public synchronized void close() {
            online.remove(this);
            connected = false;
            user = null;
        }
    }
}
