/*
 * Holds one incremental organization sync result that fastjson parses from the server's JSON: the
 * new sync timestamp plus the changed organization nodes and users, which OrgUtil writes into the
 * local database.
 */
package com.briroza.platform.common.module.user.entities;

import com.briroza.platform.common.module.organization.entities.OrganizationTree;

import java.util.ArrayList;

public class DeltaOrgList {

    /**
     * Server timestamp that OrgUtil stores as lastSyncTime only after both lists are written, so
     * the next delta request starts from it.
     */
    private long lastSyncTime;
    private ArrayList<OrganizationTree> orgList;
    private ArrayList<UserInfo> userList;

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public ArrayList<OrganizationTree> getOrgList() {
        return orgList;
    }

    public void setOrgList(ArrayList<OrganizationTree> orgList) {
        this.orgList = orgList;
    }

    public ArrayList<UserInfo> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<UserInfo> userList) {
        this.userList = userList;
    }
}
