package com.briroza.platform.im.db;

import android.content.Context;

import com.briroza.platform.framework.helper.MFSPHelper;

/**
 * Opens the chat database of the logged-in user (one file per user id) and hands out its managers.
 */
public class IMDBFactory {

    private static IMDBFactory instance;

    private final IMDBHepler helper;
    private final RecordsManager recordsManager;

    private IMDBFactory(IMDBHepler helper, String userId) {
        this.helper = helper;
        this.recordsManager = new RecordsManager(helper, userId);
    }

    /**
     * The factory of the current user's database; after a change of user (or of the app's data
     * folder) the old database is closed and the new one used.
     */
    public static synchronized IMDBFactory getInstance(Context context) {
        String userId = MFSPHelper.getString("userId");
        String dbName = context.getDatabasePath("im_" + userId + ".db").getPath();
        IMDBHepler helper = new IMDBHepler(context.getApplicationContext(), dbName);
        if (instance == null || !instance.helper.equals(helper)) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new IMDBFactory(helper, userId);
        }
        return instance;
    }

    public RecordsManager getRecordsManager() {
        return recordsManager;
    }
}
