/*
 * Shows ChatRecordsFragment as the whole content of the activity.
 */
package com.briroza.platform.im.module.record.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.briroza.platform.im.module.record.fragment.ChatRecordsFragment;

/**
 * Hosts the chat sessions list (ChatRecordsFragment).
 */
public class ChatRecordsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding one here
        // again would put a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatRecordsFragment()).commit();
        }
    }
}
