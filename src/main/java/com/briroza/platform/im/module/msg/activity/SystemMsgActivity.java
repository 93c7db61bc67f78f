/*
 * Shows the stored notifications under the notification title in the shared chat screen, with row
 * layout type 0, the same as single chats.
 */
package com.briroza.platform.im.module.msg.activity;

import android.os.Bundle;

import com.briroza.platform.im.R;
import com.briroza.platform.im.base.ChatBaseActivity;
import com.briroza.platform.im.db.IMDBFactory;

/**
 * The notifications (ctype 3) from the local records.
 */
public class SystemMsgActivity extends ChatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which sets the layout and listView that showMessages fills.
        showMessages(getString(R.string.notification), IMDBFactory.getInstance(this).getRecordsManager().getSystemRecords(), 0);
    }
}
