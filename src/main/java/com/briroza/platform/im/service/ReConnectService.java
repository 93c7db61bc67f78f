package com.briroza.platform.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.im.helper.XmppHelper;
import com.briroza.platform.im.manager.XmppManager;

/**
 * On each start, logs in to the chat server again if the connection is gone and a user is saved.
 */
public class ReConnectService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!XmppManager.getInstance().isConnected()
                && !TextUtils.isEmpty(MFSPHelper.getString("userId"))) {
            new XmppHelper(this).loginXMPP();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
