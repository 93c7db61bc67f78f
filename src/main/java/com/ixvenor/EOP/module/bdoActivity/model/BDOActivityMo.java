/*
 * Holds one activity record as a mutable bean: its identity and title, date window and deadlines,
 * sign-in method, location, capacity and selection settings, status codes, creator, publishing
 * office and extra fields. It extends BaseModel and implements Serializable, so each field's type
 * travels with it when instances are serialized. Every accessor reads or writes one field
 * directly, with no checks, conversion or copying. The only derived output is toString, which
 * prints most fields. A few fields have defaults, so a new instance returns an empty registration
 * cutoff, an expire code of "0" and an empty extra-field list instead of null.
 */
package com.ixvenor.EOP.module.bdoActivity.model;

import com.briroza.platform.common.entities.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fields declared without initializers start as null, 0 or 0.0. Code that reads a freshly built
 * instance must handle those values before calling string methods on them.
 */
public class BDOActivityMo extends BaseModel implements Serializable {
    /**
     * The status codes are single letters. setStatus accepts any string, so nothing in this class
     * ties the status field to R, S or D.
     */
    public final static String STATUS_CANCEL = "R";
    public final static String STATUS_SEND = "S";
    public final static String STATUS_DRAFT = "D";
    /**
     * Sign-in codes. setSignInType accepts any string, and nothing here requires macAddress to be
     * set when the type is M or cleared for the other types.
     */
    public static final String SIGN_IN_TYPE_QUICK_MARK = "Q";//二维码
    public static final String SIGN_IN_TYPE_WIFI = "M";
    public static final String SIGN_IN_TYPE_NORMAL = "N";//默认签到方式
    //活动ID
    private String id;
    //活动标题
    private String title;
    //活动期限描述
    private String activeDateBriefDesc;
    //活动期限描述
    private String activeDateDesc;
    //活动开始时间
    private String activeDateStart;
    //活动结束时间
    private String activeDateEnd;
    //签到方式
    private String signInType;
    //如果是Wifi签到的话，MacAddress地址
    private String macAddress;
    //配图
    private String picture;
    //二维码图片
    private String qrCodeUrl;
    //内容
    private String content;
    //地点描述
    private String addressDesc;
    //地点详细描述
    private String addressDetail;
    /**
     * Primitive doubles default to 0.0, so an instance whose position was never set cannot be told
     * apart from one explicitly set to 0.0, 0.0.
     */
    private double positionX;
    private double positionY;
    //报名截至时间
    private String registerCutDate = "";
    //可报名人数
    private int maxUserCount;
    //已报名人数
    private String registerUserCount;
    //每层随机人数
    private int randomUserCount;
    //重点人
    private String dpName;
    //选择的范围OfficeID
    private String selectOfficeIds;
    //选择的Level
    private String selectLevels;
    //人员列表
	private String[] userIds;
    /**
     * 排序规则
     *
     */
    private String[] orderValues;
    /**
     * 状态
     *
     */
    private String status;
    /**
     * 用户状态
     *
     * */
    private String userStatus;
    /**
     * 用户状态描述
     */
    private String userStatusDesc;
    /**
     * 限制日期
     *
     */
    private String limitActiveDate;
    /**
     * 限制注册日期
     *
     */
    private String limitRegisterCutDate;
    /**
     * 限制修改日期
     */
    private String limitUpdateDate;
    //人数
    private int userCount;

    //通知类型
    private String notifyType;

    /**
     * updateDate, hot and expire are plain strings. This class does no parsing or format check on
     * them.
     */
    private String updateDate;

    private String hot;

    /**
     * Starts as the string "0" rather than null, so getExpire returns "0" until a caller
     * overwrites it, possibly with null.
     */
    private String expire = "0";

    /**
     * Starts as an empty ArrayList. getExtraFieldList returns this same list, so a caller adding
     * to the result changes this instance. setExtraFieldList can replace it with null or with a
     * list the caller keeps modifying.
     */
    private List<ExtraField> extraFieldList = new ArrayList<>();

    /**
     * userCount is an int, separate from both maxUserCount and registerUserCount, which is a
     * String. Nothing here keeps the three in step, so comparing registered users against the
     * maximum needs registerUserCount parsed first.
     */
    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    /**
     * publishOfficeFullDesc is reachable only through its setter and getter and is left out of
     * toString.
     */
    private String publishOfficeFullDesc;

    public void setPublishOfficeFullDesc(String publishOfficeFullDesc) {
        this.publishOfficeFullDesc = publishOfficeFullDesc;
    }

    public String getPublishOfficeFullDesc() {
        return publishOfficeFullDesc;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getHot() {
        return hot;
    }

    public void setHot(String hot) {
        this.hot = hot;
    }

    public List<ExtraField> getExtraFieldList() {
        return extraFieldList;
    }

    public void setExtraFieldList(List<ExtraField> extraFieldList) {
        this.extraFieldList = extraFieldList;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddressDesc() {
        return addressDesc;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(String addressDetail) {
        this.addressDetail = addressDetail;
    }

    public void setAddressDesc(String addressDesc) {
        this.addressDesc = addressDesc;
    }

    public String getRegisterCutDate() {
        return registerCutDate;
    }

    /**
     * Passing null replaces the "" default, so getRegisterCutDate can return null after this call.
     */
    public void setRegisterCutDate(String registerCutDate) {
        this.registerCutDate = registerCutDate;
    }

    public int getMaxUserCount() {
        return maxUserCount;
    }

    public void setMaxUserCount(int maxUserCount) {
        this.maxUserCount = maxUserCount;
    }

    public int getRandomUserCount() {
        return randomUserCount;
    }

    public void setRandomUserCount(int randomUserCount) {
        this.randomUserCount = randomUserCount;
    }

    public String getSelectOfficeIds() {
        return selectOfficeIds;
    }

    public void setSelectOfficeIds(String selectOfficeIds) {
        this.selectOfficeIds = selectOfficeIds;
    }

    /**
     * Returns the stored array itself, not a copy. A caller writing into it changes this instance.
     */
    public String[] getUserIds() {
        return userIds;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through getUserIds
     * and toString.
     */
    public void setUserIds(String[] userIds) {
        this.userIds = userIds;
    }

    /**
     * The registered count is held as a String, unlike maxUserCount. Whoever parses it must handle
     * a null or non-numeric value.
     */
    public String getRegisterUserCount() {
        return registerUserCount;
    }

    public void setRegisterUserCount(String registerUserCount) {
        this.registerUserCount = registerUserCount;
    }

	public String[] getOrderValues() {
		return orderValues;
	}

	/**
	 * As with userIds, the reference is kept rather than copied, and null is accepted.
	 */
	public void setOrderValues(String[] orderValues) {
		this.orderValues = orderValues;
	}


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLimitActiveDate() {
        return limitActiveDate;
    }

    public void setLimitActiveDate(String limitActiveDate) {
        this.limitActiveDate = limitActiveDate;
    }

    public String getLimitRegisterCutDate() {
        return limitRegisterCutDate;
    }

    public void setLimitRegisterCutDate(String limitRegisterCutDate) {
        this.limitRegisterCutDate = limitRegisterCutDate;
    }

    public String getLimitUpdateDate() {
        return limitUpdateDate;
    }

    public void setLimitUpdateDate(String limitUpdateDate) {
        this.limitUpdateDate = limitUpdateDate;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getUserStatusDesc() {
        return userStatusDesc;
    }

    public void setUserStatusDesc(String userStatusDesc) {
        this.userStatusDesc = userStatusDesc;
    }

    public String getActiveDateStart() {
        return activeDateStart;
    }

    public void setActiveDateStart(String activeDateStart) {
        this.activeDateStart = activeDateStart;
    }

    public String getActiveDateEnd() {
        return activeDateEnd;
    }

    public void setActiveDateEnd(String activeDateEnd) {
        this.activeDateEnd = activeDateEnd;
    }

    public String getSignInType() {
        return signInType;
    }

    public void setSignInType(String signInType) {
        this.signInType = signInType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getActiveDateDesc() {
        return activeDateDesc;
    }

    public void setActiveDateDesc(String activeDateDesc) {
        this.activeDateDesc = activeDateDesc;
    }

    public String getActiveDateBriefDesc() {
        return activeDateBriefDesc;
    }

    public void setActiveDateBriefDesc(String activeDateBriefDesc) {
        this.activeDateBriefDesc = activeDateBriefDesc;
    }

    public String getCreatorDesc() {
        return creatorDesc;
    }

    public void setCreatorDesc(String creatorDesc) {
        this.creatorDesc = creatorDesc;
    }

    public String getPublishOfficeDesc() {
        return publishOfficeDesc;
    }

    public void setPublishOfficeDesc(String publishOfficeDesc) {
        this.publishOfficeDesc = publishOfficeDesc;
    }

    public double getPositionX() {
        return positionX;
    }

    public void setPositionX(double positionX) {
        this.positionX = positionX;
    }

    public double getPositionY() {
        return positionY;
    }

    public void setPositionY(double positionY) {
        this.positionY = positionY;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public String getSelectLevels() {
        return selectLevels;
    }

    public void setSelectLevels(String selectLevels) {
        this.selectLevels = selectLevels;
    }

    //创建人描述
    private String creatorDesc;
    //发布者机构描述
    private String publishOfficeDesc;
    //创建人ID
    private String creatorUserId;

    //活动状态
    private String activityOperate;

    /**
     * cancelRemark and activityOperate are free-form strings. Setting status to the R code neither
     * fills cancelRemark nor checks it.
     */
    private String cancelRemark;

    public String getActivityOperate() {
        return activityOperate;
    }

    public void setActivityOperate(String activityOperate) {
        this.activityOperate = activityOperate;
    }

    public String getCancelRemark() {
        return cancelRemark;
    }

    public void setCancelRemark(String cancelRemark) {
        this.cancelRemark = cancelRemark;
    }

    public String getDpName() {
        return dpName;
    }

    public void setDpName(String dpName) {
        this.dpName = dpName;
    }

    /**
     * Builds a one-line summary. String fields print inside single quotes, so a null title shows
     * as title='null'. The doubles and ints print bare. userIds and orderValues go through
     * Arrays.toString, which prints null or a bracketed list. For example, id "A1", title null and
     * userIds {"u1","u2"} give BDOActivityMo{id='A1', title='null', ..., userIds=[u1, u2], ...}.
     * qrCodeUrl, userCount, notifyType, updateDate, hot, expire, extraFieldList,
     * publishOfficeFullDesc and any BaseModel fields are not printed.
     */
    @Override
    public String toString() {
        return "BDOActivityMo{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", activeDateBriefDesc='" + activeDateBriefDesc + '\'' +
                ", activeDateDesc='" + activeDateDesc + '\'' +
                ", activeDateStart='" + activeDateStart + '\'' +
                ", activeDateEnd='" + activeDateEnd + '\'' +
                ", signInType='" + signInType + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", picture='" + picture + '\'' +
                ", content='" + content + '\'' +
                ", addressDesc='" + addressDesc + '\'' +
                ", addressDetail='" + addressDetail + '\'' +
                ", positionX=" + positionX +
                ", positionY=" + positionY +
                ", registerCutDate='" + registerCutDate + '\'' +
                ", maxUserCount=" + maxUserCount +
                ", registerUserCount='" + registerUserCount + '\'' +
                ", randomUserCount=" + randomUserCount +
                ", dpName='" + dpName + '\'' +
                ", selectOfficeIds='" + selectOfficeIds + '\'' +
                ", selectLevels='" + selectLevels + '\'' +
                ", userIds=" + Arrays.toString(userIds) +
                ", orderValues=" + Arrays.toString(orderValues) +
                ", status='" + status + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", userStatusDesc='" + userStatusDesc + '\'' +
                ", limitActiveDate='" + limitActiveDate + '\'' +
                ", limitRegisterCutDate='" + limitRegisterCutDate + '\'' +
                ", limitUpdateDate='" + limitUpdateDate + '\'' +
                ", creatorDesc='" + creatorDesc + '\'' +
                ", publishOfficeDesc='" + publishOfficeDesc + '\'' +
                ", creatorUserId='" + creatorUserId + '\'' +
                ", activityOperate='" + activityOperate + '\'' +
                ", cancelRemark='" + cancelRemark + '\'' +
                '}';
    }
}
