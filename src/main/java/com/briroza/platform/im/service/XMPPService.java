package com.briroza.platform.im.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.briroza.platform.im.broadcast.ScreenReceiver;
import com.briroza.platform.im.manager.XmppManager;

/**
 * Keeps the chat connection while it runs. Screen broadcasts can only be received by a receiver
 * registered at run time, so this service registers ScreenReceiver, which stops it on screen off.
 * Stopping it closes the connection.
 */
public class XMPPService extends Service {

    private ScreenReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        XmppManager.getInstance().disconnect();
        super.onDestroy();
    }
}
