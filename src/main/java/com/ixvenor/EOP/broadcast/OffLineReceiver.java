/*
 * Handles the login-message broadcast. It stops the broadcast from reaching further receivers, and
 * for type "500" opens DialogActivity with the message body and then stops XMPPService.
 */
package com.ixvenor.EOP.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.briroza.platform.im.service.XMPPService;
import com.ixvenor.EOP.activity.DialogActivity;

public class OffLineReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("simple.login.receive".equals(intent.getAction())) {
            // Aborting only takes effect for ordered broadcasts; lower-priority receivers of the
            // same broadcast then never see it.
            abortBroadcast();

            if ("500".equals(intent.getStringExtra("type"))) {

                Intent intent1 = new Intent(context, DialogActivity.class);
                intent1.putExtra("body", intent.getStringExtra("body"));
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
                // Posted to the current thread's looper, so the service is stopped after onReceive
                // returns and after the dialog start has been issued.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, XMPPService.class);
                        context.stopService(intent);
                    }
                });

            }else{
                Log.d("OffLineReceiver", "onReceive: " + intent.getStringExtra("body"));
            }
        }

    }

}
