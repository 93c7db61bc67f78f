package com.ixvenor.EOP.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briroza.platform.common.application.IUIController;

/**
 * Opens the app's screens for the shared modules.
 */
public class UIController implements IUIController {

    @Override
    public void startPrivateChat(Activity activity, Bundle bundle) {
        // Opens the single chat screen.
    }

    @Override
    public void onIMOrgClickListener(Activity activity, Intent intent, int requestCode) {
        // Opens the org/participant picker for a result.
    }

    @Override
    public void onOwnHeadClickListener(Activity activity, Intent intent, int requestCode) {
        // Opens the user's own profile.
    }

    @Override
    public void onSendMessageClickListener(Activity activity, Intent intent) {
        // Opens the chat screen with the user.
    }
}
