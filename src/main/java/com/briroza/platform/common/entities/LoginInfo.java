/*
 * Pairs the logged-in user with the password; BaseApplication fills the shared
 * CommConstants.loginConfig from CommonHelper at start, and the getter keeps the m prefix in its
 * name.
 */
package com.briroza.platform.common.entities;

import com.briroza.platform.common.module.user.entities.UserInfo;

/**
 * The logged-in user and the password used to log in.
 */
public class LoginInfo {

    private UserInfo mUserInfo;
    private String password;

    public LoginInfo() {
    }

    public UserInfo getmUserInfo() {
        return mUserInfo;
    }

    public void setmUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
