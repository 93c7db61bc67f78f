package com.briroza.platform.im.helper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.LogUtils;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.manager.XmppManager;
import com.briroza.platform.im.module.group.entities.Group;
import com.briroza.platform.im.utils.JSONConvert;

import org.json.JSONException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logs in to the chat server with the saved user, off the UI thread.
 */
public class XmppHelper {

    private static final String TAG = "XmppHelper";

    /** One thread for all logins, so they run one after another. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler;

    public XmppHelper(Context context) {
        this.context = context.getApplicationContext();
        mainHandler = new Handler(this.context.getMainLooper());
    }

    /**
     * Connects and logs in with the saved "userId" (the id that chat messages name their sender
     * and receiver by) and "openFireToken" in the background, and stores the messages the server
     * held for the user in the records. Then, on the main thread, it fills IMConstants.groupsMap
     * with the user's groups, and IMConstants.ansGroupMembers ("roomId,userId" -> name) with the
     * members' names in the meeting groups (type 4), and starts the chat services. On failure it
     * stays disconnected.
     */
    public void loginXMPP() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                XmppManager manager = XmppManager.getInstance();
                if (manager.isConnected()) {
                    return;
                }
                String user = MFSPHelper.getString("userId");
                String token = MFSPHelper.getString("openFireToken");
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(token)) {
                    LogUtils.e(TAG, "loginXMPP: no saved user or token");
                    return;
                }
                final String rooms;
                String messages;
                try {
                    manager.connect();
                    manager.login(user, token);
                    rooms = manager.getRooms();
                    messages = manager.takeMessages();
                } catch (IllegalStateException e) {
                    LogUtils.e(TAG, "loginXMPP failed: " + e.getMessage());
                    manager.disconnect();
                    return;
                }
                try {
                    IMDBFactory.getInstance(context).getRecordsManager().insertRecords(
                            (List<MessageBean>) JSONConvert.json2MessageBean(messages, context).get("messageBean"), null);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "loginXMPP: messages not stored: " + e.getMessage());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IMConstants.groupsMap.clear();
                        IMConstants.ansGroupMembers.clear();
                        JSONArray array = JSON.parseArray(rooms);
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject room = array.getJSONObject(i);
                            Group group = new Group();
                            group.setId(room.getString("id"));
                            group.setDisplayName(room.getString("subject"));
                            group.setType(room.getIntValue("type"));
                            IMConstants.groupsMap.put(group.getId(), group);
                            if (group.getType() == 4) {
                                JSONObject names = room.getJSONObject("names");
                                for (String member : names.keySet()) {
                                    IMConstants.ansGroupMembers.put(group.getId() + "," + member, names.getString(member));
                                }
                            }
                        }
                        new ServiceHelper().startService();
                    }
                });
            }
        });
    }
}
