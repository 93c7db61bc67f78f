package com.briroza.platform.im.manager;

import com.briroza.platform.framework.helper.MFSPHelper;

import standin.chat.ChatHost;

/**
 * Holds the one chat connection of the app.
 */
public class XmppManager {

    private static XmppManager instance;

    private volatile ChatHost.Session session;

    private XmppManager() {
    }

    public static synchronized XmppManager getInstance() {
        if (instance == null) {
            instance = new XmppManager();
        }
        return instance;
    }

    /** True once the chat host accepted the login; a connection whose login is pending or refused is not. */
    public boolean isConnected() {
        ChatHost.Session s = session;
        return s != null && s.isConnected() && s.isAuthenticated();
    }

    /**
     * Opens a new connection to the chat host at the saved "ip", closing any earlier one.
     */
    public synchronized void connect() {
        disconnect();
        session = ChatHost.get().open(MFSPHelper.getString("ip"));
    }

    /**
     * Throws IllegalStateException when there is no connection or the host refuses the login.
     */
    public synchronized void login(String user, String token) {
        if (session == null) {
            throw new IllegalStateException("not connected");
        }
        session.login(user, token);
    }

    /**
     * The messages the chat server held for the logged-in user, as a JSON array of chat logs (the
     * shape JSONConvert reads); each is handed over once. Throws IllegalStateException when not
     * logged in.
     */
    public synchronized String takeMessages() {
        if (session == null) {
            throw new IllegalStateException("not connected");
        }
        return session.takeWaiting();
    }

    /** The logged-in user's groups, as a JSON array of {"id","subject","type"}. */
    public synchronized String getRooms() {
        if (session == null) {
            throw new IllegalStateException("not connected");
        }
        return session.rooms();
    }

    public synchronized void disconnect() {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
