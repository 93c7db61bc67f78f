package com.briroza.platform.im.utils;

import android.content.Context;

import com.briroza.platform.common.entities.MessageBean;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.helper.MFSPHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JSONConvert {

    /**
     * Reads the server's chat logs: a JSON array of
     * {"msgId", "from" (sender id), "to" (receiver id, or the room id in a group), "time"
     * ("yyyy-MM-dd HH:mm:ss.SSS"), "body" (the message JSON: "mtype", "ctype", "content",
     * "timestamp")}. Returns "messageBean" -> ArrayList of MessageBean as seen by the logged-in
     * user: cuserId is that user, friendId the other side (in a group the sender), rsflag 1 for the
     * user's own messages, and the UserInfo the friendId's local user (only the id when unknown).
     */
    public static Map<String, Object> json2MessageBean(String objValue, Context context) throws JSONException {
        String me = MFSPHelper.getString("userId");
        UserDao dao = UserDao.getInstance(context);
        JSONArray logs = new JSONArray(objValue);
        ArrayList<MessageBean> list = new ArrayList<>();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            JSONObject body = log.getJSONObject("body");
            String from = log.getString("from");
            String to = log.getString("to");
            MessageBean bean = new MessageBean();
            bean.setMsgId(log.getString("msgId"));
            bean.setTimestamp(log.getString("time"));
            bean.setContent(body.toString());
            bean.setCtype(body.getInt("ctype"));
            bean.setMtype(body.getString("mtype"));
            bean.setCuserId(me);
            bean.setRsflag(me.equals(from) ? 1 : 0);
            if (bean.getCtype() == 1) {
                bean.setRoomId(to);
                bean.setFriendId(from);
            } else {
                bean.setFriendId(bean.getRsflag() == 1 ? to : from);
            }
            UserInfo user = dao.getUserInfoById(bean.getFriendId());
            if (user == null) {
                user = new UserInfo();
                user.setId(bean.getFriendId());
            }
            bean.setUserInfo(user);
            list.add(bean);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("messageBean", list);
        return map;
    }
}
