package com.briroza.platform.im.base;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.im.R;
import com.briroza.platform.im.module.single.adapter.ChatAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the chat screens: a title bar and the conversation's messages, shown at the message in
 * the "message" extra (at the newest when there is none). File downloads are tracked until the
 * DownloadManager reports them complete.
 */
public abstract class ChatBaseActivity extends FragmentActivity implements ChatClickListener {

    /** Read by NetChatSearchResultActivity when the org picker of request code 10003 returns. */
    public static MessageBean message;
    /** Download id -> msgId of the file being downloaded. */
    public static Map<Long, String> downloadMap = new HashMap<>();
    /** msgId -> download id, while the message's file is downloading. */
    public static Map<String, Long> msgIdMap = new HashMap<>();

    protected ListView listView;
    protected ChatAdapter chatAdapter;
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            msgIdMap.remove(downloadMap.remove(id));
            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_chat);
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        listView = (ListView) findViewById(R.id.chat_listView);
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(completeReceiver);
    }

    /**
     * Shows the messages (oldest first) under the title, with the rows of layoutType (see ChatAdapter).
     */
    protected void showMessages(String title, List<MessageBean> messages, int layoutType) {
        ((TextView) findViewById(R.id.common_top_title)).setText(title);
        chatAdapter = new ChatAdapter(this, messages, listView, new Handler(), this, layoutType);
        listView.setAdapter(chatAdapter);
        MessageBean at = (MessageBean) getIntent().getSerializableExtra("message");
        int position = messages.size() - 1;
        for (int i = 0; at != null && i < messages.size(); i++) {
            if (at.getMsgId().equals(messages.get(i).getMsgId())) {
                position = i;
                break;
            }
        }
        listView.setSelection(position);
    }

    /**
     * Opens the details of the sender: type 0 the other side, otherwise the user.
     */
    @Override
    public void onAvatarClickListener(MessageBean messageBean, int type) {
        Intent intent = new Intent();
        intent.putExtra("userId", type == 0 ? messageBean.getFriendId() : messageBean.getCuserId());
        ((BaseApplication) getApplication()).getUIController().onOwnHeadClickListener(this, intent, 0);
    }
}
