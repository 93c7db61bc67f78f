/*
 * Serializable bean for one chat message or session row, so it can be put into a Bundle, as
 * IUIController.startPrivateChat takes it under "message". It carries ids, type codes, the
 * received/sent flag, a timestamp, read counters and an attached UserInfo. toString prints every
 * field except userInfo, with content placed last.
 */
package com.briroza.platform.common.entities;

import com.briroza.platform.common.module.user.entities.UserInfo;

import java.io.Serializable;

/**
 * One chat message or chat session row.
 */
public class MessageBean implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize, so
     * change it only when the serialized form must become incompatible.
     */
    private static final long serialVersionUID = 1L;

    private String msgId;
    /** Usually the whole message JSON. */
    private String content;
    /** 0 single chat, 1 group chat, 3 notification. */
    private int ctype;
    private String mtype;
    private String cuserId;
    private String friendId;
    private String roomId;
    private String subject;
    private String groupType;
    /** 0 received, 1 sent. */
    private int rsflag;
    /** "yyyy-MM-dd HH:mm:ss.SSS" */
    private String timestamp;
    private int unReadCount;
    private int markReadStatus;
    /**
     * UserInfo also implements Serializable, which Java serialization of this bean needs; a
     * non-serializable object in this field would make writing the bean fail.
     */
    private UserInfo userInfo;
    private boolean fromWechatUser;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getCuserId() {
        return cuserId;
    }

    public void setCuserId(String cuserId) {
        this.cuserId = cuserId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public int getRsflag() {
        return rsflag;
    }

    public void setRsflag(int rsflag) {
        this.rsflag = rsflag;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public int getMarkReadStatus() {
        return markReadStatus;
    }

    public void setMarkReadStatus(int markReadStatus) {
        this.markReadStatus = markReadStatus;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isFromWechatUser() {
        return fromWechatUser;
    }

    public void setFromWechatUser(boolean fromWechatUser) {
        this.fromWechatUser = fromWechatUser;
    }

    @Override
    public String toString() {
        // content goes last; since it usually holds the whole message JSON, the short fields stay
        // at the front of a log line. userInfo is not printed.
        return "MessageBean{msgId=" + msgId + ", ctype=" + ctype + ", mtype=" + mtype
                + ", cuserId=" + cuserId + ", friendId=" + friendId + ", roomId=" + roomId
                + ", subject=" + subject + ", groupType=" + groupType + ", rsflag=" + rsflag
                + ", timestamp=" + timestamp + ", unReadCount=" + unReadCount
                + ", markReadStatus=" + markReadStatus + ", fromWechatUser=" + fromWechatUser
                + ", content=" + content + "}";
    }
}
