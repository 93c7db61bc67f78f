/*
 * Starts or stops XMPPService and ReConnectService as a pair, building both intents on the
 * application instance from BaseApplication rather than on an activity.
 */
package com.briroza.platform.im.helper;

import android.content.Intent;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.im.service.ReConnectService;
import com.briroza.platform.im.service.XMPPService;

public class ServiceHelper {
	/**
	 * Starting a service that is already running only delivers another start command to it.
	 */
	public void startService() {
		Intent chatServer = new Intent(BaseApplication.getInstance(),
				XMPPService.class);
		BaseApplication.getInstance().startService(chatServer);
		Intent reconnectServer = new Intent(BaseApplication.getInstance(),
				ReConnectService.class);
		BaseApplication.getInstance().startService(reconnectServer);
	}

	public void stopService() {
		Intent chatServer = new Intent(BaseApplication.getInstance(),
				XMPPService.class);
		BaseApplication.getInstance().stopService(chatServer);
		Intent reconnectServer = new Intent(BaseApplication.getInstance(),
				ReConnectService.class);
		BaseApplication.getInstance().stopService(reconnectServer);
	}
}
