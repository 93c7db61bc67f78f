/*
 * Stores a logged-in user's details as separate key-value settings through MFSPHelper and rebuilds
 * a LoginInfo from those keys. saveLoginConfig writes each field under its own key, and
 * getLoginConfig reads them back into new objects, so a load returns whatever the last save
 * stored.
 */
package com.briroza.platform.common.helper;

import android.content.Context;

import com.briroza.platform.common.entities.LoginInfo;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.helper.MFSPHelper;

public class CommonHelper {

    public CommonHelper(Context context) {
    }

    /**
     * 保存登录配置
     *
     * @param config 登录配置信息
     */
    public void saveLoginConfig(LoginInfo config) {
        // A null config writes nothing, so values from an earlier save stay in place.
        if (config == null) {
            return;
        }

        // Requires non-null user info and a non-null empAdname. The name is kept as given under
        // username but lowercased under empAdname, so "AbC" is stored as "AbC" and as "abc".
        MFSPHelper.setString("username", config.getmUserInfo().getEmpAdname());
        MFSPHelper.setString("password", config.getPassword());
        MFSPHelper.setString("empAdname", config.getmUserInfo().getEmpAdname().toLowerCase());
        MFSPHelper.setString("empCname", config.getmUserInfo().getEmpCname());
        MFSPHelper.setString("empId", config.getmUserInfo().getEmpId());
        MFSPHelper.setString("gender", config.getmUserInfo().getGender());
        MFSPHelper.setString("openFireToken", config.getmUserInfo().getOpenFireToken());
        MFSPHelper.setString("userId", config.getmUserInfo().getId());
        MFSPHelper.setInteger("callCount", config.getmUserInfo().getCallCount());
        MFSPHelper.setString("email_address", config.getmUserInfo().getMail());
        MFSPHelper.setString("change_user_name", config.getmUserInfo().getChange_user_name());
    }

    /**
     * 获取登录配置
     *
     * @return 登录配置信息
     */
    public LoginInfo getLoginConfig() {
        // Builds a new LoginInfo on each call. The username key is not read back, so the login
        // name comes from the lowercased empAdname.
        LoginInfo config = new LoginInfo();
        config.setPassword(MFSPHelper.getString("password"));

        UserInfo userInfo = new UserInfo();
        userInfo.setEmpId(MFSPHelper.getString("empId"));
        userInfo.setEmpAdname(MFSPHelper.getString("empAdname"));
        userInfo.setEmpCname(MFSPHelper.getString("empCname"));
        // Reads the avatar key, which saveLoginConfig never writes.
        userInfo.setAvatar(MFSPHelper.getString("avatar"));
        userInfo.setGender(MFSPHelper.getString("gender"));
        userInfo.setOpenFireToken(MFSPHelper.getString("openFireToken"));
        userInfo.setId(MFSPHelper.getString("userId"));
        userInfo.setCallCount(MFSPHelper.getInteger("callCount"));
        userInfo.setMail(MFSPHelper.getString("email_address"));
        userInfo.setChange_user_name(MFSPHelper.getString("change_user_name"));
        config.setmUserInfo(userInfo);
        return config;
    }
}
