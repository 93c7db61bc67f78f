package com.briroza.platform.im.helper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.LogUtils;
import com.briroza.platform.im.manager.XmppManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logs in to the chat server with the saved user, off the UI thread.
 */
public class XmppHelper {

    private static final String TAG = "XmppHelper";

    /** One thread for all logins, so they run one after another. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler mainHandler;

    public XmppHelper(Context context) {
        mainHandler = new Handler(context.getApplicationContext().getMainLooper());
    }

    /**
     * Connects and logs in with the saved "empAdname" and "openFireToken" in the background; on
     * success starts the chat services on the main thread. On failure it stays disconnected.
     */
    public void loginXMPP() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                XmppManager manager = XmppManager.getInstance();
                if (manager.isConnected()) {
                    return;
                }
                String user = MFSPHelper.getString("empAdname");
                String token = MFSPHelper.getString("openFireToken");
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(token)) {
                    LogUtils.e(TAG, "loginXMPP: no saved user or token");
                    return;
                }
                try {
                    manager.connect();
                    manager.login(user, token);
                } catch (IllegalStateException e) {
                    LogUtils.e(TAG, "loginXMPP failed: " + e.getMessage());
                    manager.disconnect();
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ServiceHelper().startService();
                    }
                });
            }
        });
    }
}
