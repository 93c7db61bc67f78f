package com.briroza.platform.im.module.group.activity;

import android.os.Bundle;

import com.briroza.platform.im.base.ChatBaseActivity;
import com.briroza.platform.im.constants.IMConstants;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.module.group.entities.Group;

/**
 * The group chat of "room" from the local records, at the message in "message". Title: "subject",
 * else the group's name. "key_group_type" 4 (meeting group) shows the members' group names.
 */
public class GroupChatActivity extends ChatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String room = getIntent().getStringExtra("room");
        String subject = getIntent().getStringExtra("subject");
        if (subject == null) {
            Group group = IMConstants.groupsMap.get(room);
            subject = group != null ? group.getDisplayName() : room;
        }
        int groupType = getIntent().getIntExtra("key_group_type", -1);
        showMessages(subject, IMDBFactory.getInstance(this).getRecordsManager().getGroupRecords(room), groupType == 4 ? 4 : 3);
    }
}
