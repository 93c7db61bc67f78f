/*
 * Application base that, on start, stores a static handle to itself, initialises the preferences
 * helper, loads the saved login config into CommConstants.loginConfig, and restores the token and
 * per-user preferences from saved values. Subclasses supply the UI controller that opens screens
 * in other modules.
 */
package com.briroza.platform.common.application;

import android.app.Application;
import android.text.TextUtils;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.helper.UserSPHelper;

import java.util.Locale;

public abstract class BaseApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance must not be relied on before the Application
     * starts.
     */
    private static BaseApplication instance;

    /**
     * Holds the very Locale.ENGLISH constant for English devices (callers compare it with ==),
     * otherwise Locale.SIMPLIFIED_CHINESE.
     */
    public static Locale LOCALE = Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())
            ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;

    /**
     * Title bar colour of the skin, for Color.parseColor.
     */
    public static String TOP_COLOR = "#2D8CF0";

    /**
     * Login token, sent as header "token".
     */
    public static String Token;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Initialised first because getLoginConfig follows it and the "openFireToken" and "userId"
        // reads below go through MFSPHelper.
        MFSPHelper.initialize(this);
        CommConstants.loginConfig = new CommonHelper(this).getLoginConfig();

        String token = MFSPHelper.getString("openFireToken");
        // An empty saved token leaves Token null at a fresh start, so the *WithToken builders in
        // OkHttpUtils send no "token" header.
        if (!TextUtils.isEmpty(token)) {
            Token = token;
        }
        String userId = MFSPHelper.getString("userId");
        // Per-user preferences are opened only when a user id has been saved.
        if (!TextUtils.isEmpty(userId)) {
            UserSPHelper.initialize(this, userId);
        }
    }

    public abstract IUIController getUIController();
}
