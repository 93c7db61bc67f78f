package com.briroza.platform.im.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.entities.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat messages of the user's database (table record). A message is stored as:
 * msgId, content (the message JSON), type = ctype, rsFlag = rsflag (1 sent, 0 received),
 * st = mtype, time = timestamp ("yyyy-MM-dd HH:mm:ss.SSS", so text order is time order), and
 * msgFrom/msgTo = sender/receiver: in a single chat (ctype 0, and notifications, ctype 3) cuserId
 * (this user) and friendId (the other side) by direction; in a group (ctype 1) the sender
 * (friendId) and the room (roomId). status and insertFlag are not used.
 * Read back, cuserId is this user, friendId the other side (in a group the sender), roomId "" outside
 * groups, and the UserInfo carries the friendId as its id.
 */
public class RecordsManager {

    private final IMDBHepler helper;
    private final String userId;

    RecordsManager(IMDBHepler helper, String userId) {
        this.helper = helper;
        this.userId = userId;
    }

    /**
     * Messages whose JSON contains the text (SQLite LIKE: ASCII letters ignore case), oldest first.
     */
    public ArrayList<MessageBean> searchRecordsByContent(String content) {
        return query("content LIKE ?", new String[]{"%" + content + "%"});
    }

    /**
     * Stores the messages; one with a msgId already stored replaces it. A handler, if given, gets
     * an empty message 0 when they are stored.
     */
    public void insertRecords(List<MessageBean> list, Handler handler) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (MessageBean bean : list) {
                db.insertWithOnConflict(IMDBHepler.TABLE_RECORD, null, toValues(bean), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /** The single chat between the two users, oldest first. */
    public ArrayList<MessageBean> getChatRecords(String cuserId, String friendId) {
        return query("type = 0 AND ((msgFrom = ? AND msgTo = ?) OR (msgFrom = ? AND msgTo = ?))",
                new String[]{cuserId, friendId, friendId, cuserId});
    }

    /** The messages of the room, oldest first. */
    public ArrayList<MessageBean> getGroupRecords(String roomId) {
        return query("type = 1 AND msgTo = ?", new String[]{roomId});
    }

    /** The notifications (ctype 3), oldest first. */
    public ArrayList<MessageBean> getSystemRecords() {
        return query("type = 3", null);
    }

    /** Every message, oldest first. */
    public ArrayList<MessageBean> getAllRecords() {
        return query(null, null);
    }

    private ArrayList<MessageBean> query(String selection, String[] args) {
        ArrayList<MessageBean> list = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(IMDBHepler.TABLE_RECORD, null, selection, args, null, null, "time");
        while (c.moveToNext()) {
            list.add(toBean(c));
        }
        c.close();
        return list;
    }

    private ContentValues toValues(MessageBean bean) {
        ContentValues values = new ContentValues();
        values.put("msgId", bean.getMsgId());
        values.put("content", bean.getContent());
        values.put("type", bean.getCtype());
        values.put("rsFlag", bean.getRsflag());
        values.put("st", bean.getMtype());
        values.put("time", bean.getTimestamp());
        if (bean.getCtype() == 1) {
            values.put("msgFrom", bean.getFriendId());
            values.put("msgTo", bean.getRoomId());
        } else if (bean.getRsflag() == 1) {
            values.put("msgFrom", bean.getCuserId());
            values.put("msgTo", bean.getFriendId());
        } else {
            values.put("msgFrom", bean.getFriendId());
            values.put("msgTo", bean.getCuserId());
        }
        return values;
    }

    private MessageBean toBean(Cursor c) {
        MessageBean bean = new MessageBean();
        bean.setMsgId(c.getString(c.getColumnIndex("msgId")));
        bean.setContent(c.getString(c.getColumnIndex("content")));
        bean.setCtype(c.getInt(c.getColumnIndex("type")));
        bean.setRsflag(c.getInt(c.getColumnIndex("rsFlag")));
        bean.setMtype(c.getString(c.getColumnIndex("st")));
        bean.setTimestamp(c.getString(c.getColumnIndex("time")));
        String from = c.getString(c.getColumnIndex("msgFrom"));
        String to = c.getString(c.getColumnIndex("msgTo"));
        if (bean.getCtype() == 1) {
            bean.setCuserId(userId);
            bean.setFriendId(from);
            bean.setRoomId(to);
        } else if (bean.getRsflag() == 1) {
            // Not null: the search screen logs the roomId of every session.
            bean.setRoomId("");
            bean.setCuserId(from);
            bean.setFriendId(to);
        } else {
            bean.setRoomId("");
            bean.setCuserId(to);
            bean.setFriendId(from);
        }
        UserInfo user = new UserInfo();
        user.setId(bean.getFriendId());
        bean.setUserInfo(user);
        return bean;
    }
}
