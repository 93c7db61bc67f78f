/*
 * Serializable holder for one chat group's id, type and display name; XmppHelper fills it from the
 * server's room list into IMConstants.groupsMap, where the chat screens look groups up by room id.
 */
package com.briroza.platform.im.module.group.entities;

import java.io.Serializable;

/**
 * A chat group (room).
 */
public class Group implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /** 0 admin, 1 organisation, 2 task, 3 self-built, 4 backend admin (meeting). */
    private int type;
    /**
     * The room's "subject" from the server, used as the chat title and session name.
     */
    private String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
