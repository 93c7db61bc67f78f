/*
 * Watches screen on and off broadcasts; on screen off it clears the gesture flag, calls
 * ChatTools.leaveChat and, one second later, stops XMPPService, while screen on does nothing.
 */
package com.briroza.platform.im.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.im.service.XMPPService;
import com.briroza.platform.im.utils.ChatTools;

/**
 * 设备屏幕是否锁屏监听广播
 */
public class ScreenReceiver extends BroadcastReceiver {
    private String action = null;  
    @Override  
    public void onReceive(final Context context, Intent intent) {  
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {  
        	//开屏
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {  
        	//空屏
        	CommConstants.isGestureOK = false;
        	ChatTools.leaveChat();
        	// The Handler binds to the looper of the thread running onReceive, so the delayed stop
        	// runs on that thread after onReceive has returned.
        	new Handler().postDelayed(new Runnable() {
				@Override
		         public void run() {//要执行的操作  
					Intent chatServer = new Intent(context, XMPPService.class);
					context.stopService(chatServer);
		        }  
		     }, 1000);//1秒后执行Runnable内的run方法
        }  
    }  
}
