/*
 * Opens a single chat. A forwarded message is first stored as a copy addressed to the user, so the
 * getChatRecords read that follows includes it, and its new timestamp sorts it last. The chat is
 * then shown under the user's name.
 */
package com.briroza.platform.im.module.single.activity;

import android.os.Bundle;

import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.im.base.ChatBaseActivity;
import com.briroza.platform.im.db.IMDBFactory;
import com.briroza.platform.im.db.RecordsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * The single chat with the user in "userId", from the local records, at the message in "message".
 * A message in "messageBean" is forwarded to the user: stored as sent now and shown as the newest.
 */
public class ChatActivity extends ChatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = getIntent().getStringExtra("userId");
        String me = MFSPHelper.getString("userId");
        RecordsManager records = IMDBFactory.getInstance(this).getRecordsManager();
        MessageBean forward = (MessageBean) getIntent().getSerializableExtra("messageBean");
        // This has to happen before getChatRecords below, or the forwarded copy would be missing
        // from the list.
        if (forward != null) {
            records.insertRecords(Collections.singletonList(forwardTo(forward, me, userId)), null);
        }
        UserInfo user = UserDao.getInstance(this).getUserInfoById(userId);
        // When the user is not in the local user table, the raw id becomes the title.
        showMessages(user != null ? user.getEmpCname() : userId, records.getChatRecords(me, userId), 0);
    }

    private MessageBean forwardTo(MessageBean forward, String me, String userId) {
        String now = DateUtils.date2Str(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
        MessageBean bean = new MessageBean();
        // A fresh id, because insertRecords replaces a row with the same msgId; reusing the
        // forwarded message's id would overwrite the original instead of adding a copy.
        bean.setMsgId(UUID.randomUUID().toString());
        bean.setMtype(forward.getMtype());
        bean.setCtype(0);
        bean.setRsflag(1);
        bean.setCuserId(me);
        bean.setFriendId(userId);
        bean.setTimestamp(now);
        try {
            // Rewrites ctype and timestamp inside the JSON to match the new record; content that
            // is not a JSON object is stored unchanged.
            bean.setContent(new JSONObject(forward.getContent()).put("ctype", 0).put("timestamp", now).toString());
        } catch (JSONException e) {
            bean.setContent(forward.getContent());
        }
        return bean;
    }
}
