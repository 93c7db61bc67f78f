/*
 * Serializable user record used both as a directory row and as the logged-in user. UserDao writes
 * and reads id, the name fields, gender, avatar, mail, mphone and orgId. openFireToken, callCount,
 * change_user_name and secret are never written to or read from the directory database by UserDao.
 * flags steers the sync toward insert, update or delete.
 */
package com.briroza.platform.common.module.user.entities;

import java.io.Serializable;

/**
 * A user of the org directory or the logged-in user, parsed with fastjson. flags tells the sync
 * whether to insert, update or delete it.
 */
public class UserInfo implements Serializable {

    /**
     * Changing it makes previously serialized UserInfo objects unreadable, including those inside
     * a serialized MessageBean.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /** Login (AD) name. */
    private String empAdname;
    /** Display name. */
    private String empCname;
    private String empId;
    private String gender;
    /** Relative path under CommConstants.URL_DOWN. */
    private String avatar;
    /**
     * Same name as the preference key that BaseApplication loads into BaseApplication.Token.
     */
    private String openFireToken;
    /**
     * Primitive, so it is 0 when the JSON lacks it and for every user read back by UserDao.
     */
    private int callCount;
    private String mail;
    private String change_user_name;
    /** OTP secret for the dynamic password. */
    private String secret;
    private String mphone;
    private String orgId;
    /**
     * Stored in and read from the database column of the same name, empName_en.
     */
    private String empName_en;
    /**
     * "3" makes UserDao delete the row by id, and any other value leads to an insert-or-replace;
     * the flag itself is not stored, so users read back have null here.
     */
    private String flags;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmpAdname() {
        return empAdname;
    }

    public void setEmpAdname(String empAdname) {
        this.empAdname = empAdname;
    }

    public String getEmpCname() {
        return empCname;
    }

    public void setEmpCname(String empCname) {
        this.empCname = empCname;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOpenFireToken() {
        return openFireToken;
    }

    public void setOpenFireToken(String openFireToken) {
        this.openFireToken = openFireToken;
    }

    public int getCallCount() {
        return callCount;
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getChange_user_name() {
        return change_user_name;
    }

    public void setChange_user_name(String change_user_name) {
        this.change_user_name = change_user_name;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getMphone() {
        return mphone;
    }

    public void setMphone(String mphone) {
        this.mphone = mphone;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getEmpName_en() {
        return empName_en;
    }

    public void setEmpName_en(String empName_en) {
        this.empName_en = empName_en;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }
}
