package com.briroza.platform.common.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens screens that live in other modules; the app supplies it through
 * BaseApplication.getUIController().
 */
public interface IUIController {

    /**
     * Opens a single chat. Bundle: "userId", optional "message" (MessageBean) and "hasNewMes".
     */
    void startPrivateChat(Activity activity, Bundle bundle);

    /**
     * Starts the org/contact picker for a result.
     */
    void onIMOrgClickListener(Activity activity, Intent intent, int requestCode);

    /**
     * Opens the profile of the user in the "userId" extra.
     */
    void onOwnHeadClickListener(Activity activity, Intent intent, int requestCode);

    /**
     * Opens a chat to send a message to the user in the "userId" extra.
     */
    void onSendMessageClickListener(Activity activity, Intent intent);
}
