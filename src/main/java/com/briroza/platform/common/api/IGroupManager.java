/*
 * Declares group operations: fetching the group list, creating a group, creating a BPM group and
 * adding members to a work group.
 */
package com.briroza.platform.common.api;

import android.os.Handler;

/**
 * 群组管理类
 */

public interface IGroupManager {

    void getGroupList();

    void createGroup(String title, String descript, String spinnerSelectType, int maxUserInt, Handler handler);

    /**
     * Takes the same inputs as createGroup plus a userNames string.
     */
    void createBPMGroup(String title, String descript, String spinnerSelectType, int maxUserInt, String userNames, Handler handler);

    void addMembers(String method, String workGroupNmuber, Handler handler);
}
