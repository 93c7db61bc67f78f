/*
 * Lists every matching message from one conversation, as sent by ChatSearchActivity in the
 * "message" extra, and passes the "search" keyword to the adapter. Tapping an item goes through
 * enterChat. enterChat resolves the conversation's UserInfo from the static
 * ChatRecordsFragment.contactListDatas and opens the private chat, the group chat or the system
 * message list. It always passes the tapped message under "message".
 */
package com.briroza.platform.im.module.record.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.im.R;
import com.briroza.platform.im.module.group.activity.GroupChatActivity;
import com.briroza.platform.im.module.msg.activity.SystemMsgActivity;
import com.briroza.platform.im.module.record.adapter.ChatSearchChildAdapter;
import com.briroza.platform.im.module.record.fragment.ChatRecordsFragment;
import com.briroza.platform.im.utils.SearchStringUtil;

import java.util.ArrayList;

public class ChatSearchChildActivity extends FragmentActivity {
    private ListView listView;
    private String searchKey;
    private ArrayList<MessageBean> data;
    private ChatSearchChildAdapter adapter;
    private TextView common_top_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_chat_search_child);
        // initData must come before initViews because the adapter is built from searchKey and
        // data.
        initData();
        initViews();
    }

    private void initData() {
        searchKey = getIntent().getStringExtra("search");
        data = (ArrayList<MessageBean>) getIntent().getSerializableExtra("message");
    }

    private void initViews() {
        common_top_title = (TextView) findViewById(R.id.common_top_title);
        common_top_title.setText(R.string.chat_search_child_title);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ChatSearchChildAdapter(this,searchKey,data);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ChatSearchChildAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MessageBean messageBean) {
                enterChat(messageBean);
            }
        });
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Matches the bean against contactListDatas by convertKey(cuserId, friendId) for ctype 0 or by
     * room id for ctype 1, and copies the first match's UserInfo onto it. Unlike the parent
     * screen, the message is always passed, since every item here is a specific search hit.
     */
    private void enterChat(MessageBean bean) {
        for (int i=0;i<ChatRecordsFragment.contactListDatas.size();i++){
            String itemKey= SearchStringUtil.convertKey(bean.getCuserId(),bean.getFriendId());
            String key=SearchStringUtil.convertKey(ChatRecordsFragment.contactListDatas.get(i).getCuserId(),ChatRecordsFragment.contactListDatas.get(i).getFriendId());
            if (bean.getCtype()==0) {
                itemKey=SearchStringUtil.convertKey(bean.getCuserId(),bean.getFriendId());
                key=SearchStringUtil.convertKey(ChatRecordsFragment.contactListDatas.get(i).getCuserId(),ChatRecordsFragment.contactListDatas.get(i).getFriendId());
            }else if (bean.getCtype()==1){
                itemKey=bean.getRoomId();
                key=ChatRecordsFragment.contactListDatas.get(i).getRoomId();
            }
            if (itemKey.equals(key)) {
                bean.setUserInfo(ChatRecordsFragment.contactListDatas.get(i).getUserInfo());
                break;
            }
        }
		/*** 开始聊天 **/
        if (bean.getCtype() == 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", bean);
            bundle.putSerializable("userId", bean.getUserInfo().getId());
            // hasNewMes is false only when nothing is unread and markReadStatus is not 0. Unread 2
            // gives true whatever the status.
            if (bean.getUnReadCount() == 0
                    && bean.getMarkReadStatus() != 0) {
                bundle.putBoolean("hasNewMes", false);
            } else {
                bundle.putBoolean("hasNewMes", true);
            }
            ((BaseApplication)getApplication()).getUIController().startPrivateChat(this,bundle);

        } else if (bean.getCtype() == 1
                || "group-admin".equalsIgnoreCase(bean.getFriendId())) {
            Intent intent = new Intent(this, GroupChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", bean);
            bundle.putString("room", bean.getRoomId());
            bundle.putString("subject", bean.getSubject());
            // Groups compare markReadStatus with 1: unread 0 and status 0 gives false, and unread
            // 0 and status 1 gives true.
            if (bean.getUnReadCount() == 0
                    && bean.getMarkReadStatus() != 1) {
                bundle.putBoolean("hasNewMes", false);
            } else {
                bundle.putBoolean("hasNewMes", true);
            }
            // An empty group type becomes -1; otherwise it is parsed with Integer.valueOf.
            bundle.putInt("key_group_type", StringUtils.notEmpty(bean.getGroupType())?Integer.valueOf(bean.getGroupType()):-1);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (bean.getCtype() == 3) {
            Intent intent = new Intent(this, SystemMsgActivity.class);
            // ctype 3 opens the system messages with request code 99 and no extras.
            startActivityForResult(intent, 99);
        }
    }
}
