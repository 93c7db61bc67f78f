package com.ixvenor.EOP.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briroza.platform.common.application.IUIController;
import com.briroza.platform.im.module.single.activity.ChatActivity;
import com.ixvenor.EOP.module.org.OrgPickerActivity;

/**
 * Opens the app's screens for the shared modules.
 */
public class UIController implements IUIController {

    @Override
    public void startPrivateChat(Activity activity, Bundle bundle) {
        // Opens the single chat screen.
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public void onIMOrgClickListener(Activity activity, Intent intent, int requestCode) {
        // Opens the org/participant picker for a result.
        intent.setClass(activity, OrgPickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onOwnHeadClickListener(Activity activity, Intent intent, int requestCode) {
        // Opens the user's own profile: there is no profile screen, so the chat screen with the
        // user (titled with the user's name) stands for it.
        intent.setClass(activity, ChatActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSendMessageClickListener(Activity activity, Intent intent) {
        // Opens the chat screen with the user.
        intent.setClass(activity, ChatActivity.class);
        activity.startActivity(intent);
    }
}
