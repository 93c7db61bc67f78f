package com.ixvenor.EOP.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.StringUtils;
import com.ixvenor.EOP.base.CompanyInfoable;
import com.ixvenor.EOP.manager.EOPManager;
import com.ixvenor.EOP.module.qrcode.InputCodeActivity;
import com.ixvenor.EOP.module.workbench.activity.WebViewActivity;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start flow of the splash: guide pages or company info, then the version check (checkVersion),
 * the splash media (getSplashPic), then checkToken, which opens the home screen or asks for a login.
 */
public class BaseActivity extends FragmentActivity {

    /** Message that continues the start flow (sent by CompanyInfoable and the guide's last button). */
    public static final int MSG_CONTINUE = 5;

    protected boolean isNeedUpdate = false;
    protected boolean isShowVerification;
    protected String webLinkUrl;

    private boolean guideShown;
    private boolean continued;

    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONTINUE) {
                continueStart();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted, so it runs after the subclass's onCreate has built its views.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    start();
                }
            }
        });
    }

    protected boolean isShowGuidePage() {
        return false;
    }

    protected void getSplashPic() {
    }

    private void start() {
        if (isShowGuidePage()) {
            // The guide's last button sends MSG_CONTINUE or opens the company code screen.
            guideShown = true;
            return;
        }
        if (StringUtils.empty(MFSPHelper.getString("ip"))) {
            startActivity(new Intent(this, InputCodeActivity.class));
            finish();
            return;
        }
        new CompanyInfoable(this, mHandler);
    }

    private void continueStart() {
        if (continued || isFinishing() || isDestroyed()) {
            return;
        }
        continued = true;
        if (guideShown) {
            tourSeen();
        }
        checkVersion();
    }

    /** Keeps the guide pages from showing again until a newer app version is installed. */
    protected void tourSeen() {
        MFSPHelper.setBoolean("isshowtour", false);
        try {
            MFSPHelper.setInteger("originalversion",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The company reply also names the newest app version ("versionCode", "apkUrl"). A newer
     * version that is not the one the user chose to ignore is downloaded and installed; the start
     * flow goes on to the splash media either way.
     */
    private void checkVersion() {
        HttpManager.getJson(CommConstants.URL_EOP_COMPANY, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) throws JSONException {
                JSONObject company = new JSONObject(response).optJSONObject("objValue");
                if (company == null || isDestroyed()) {
                    return;
                }
                int newest = company.optInt("versionCode");
                try {
                    int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    isNeedUpdate = newest > current
                            && newest != MFSPHelper.getInteger(CommConstants.IGNORE_CHECK_VERSION_CODE);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (isNeedUpdate) {
                    String apkUrl = company.getString("apkUrl");
                    EOPManager.downloadAPP(BaseActivity.this,
                            apkUrl.startsWith("http") ? apkUrl : CommConstants.URL_DOWN + apkUrl);
                }
            }

            @Override
            public void onAfter() {
                if (!isDestroyed()) {
                    getSplashPic();
                }
            }
        });
    }

    /**
     * Opens the home screen when the saved token is still valid; otherwise broadcasts
     * "action.login.done" with result 4 so the splash opens the login screen.
     */
    protected void checkToken() {
        if (isDestroyed()) {
            return;
        }
        if (StringUtils.empty(BaseApplication.Token)) {
            loginNeeded();
            return;
        }
        OkHttpUtils.getWithToken().url(CommConstants.URL_CHECK_TOKEN).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                if (isDestroyed()) {
                    return;
                }
                loginNeeded();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                if (isDestroyed()) {
                    return;
                }
                boolean ok;
                try {
                    ok = new JSONObject(response).optBoolean("ok");
                } catch (JSONException e) {
                    ok = false;
                }
                if (ok) {
                    startActivity(new Intent(BaseActivity.this, MainActivity.class));
                    // A splash link tapped on the way opens over the home screen.
                    if (StringUtils.notEmpty(webLinkUrl)) {
                        startActivity(new Intent(BaseActivity.this, WebViewActivity.class).putExtra("URL", webLinkUrl));
                    }
                    finish();
                } else {
                    loginNeeded();
                }
            }
        });
    }

    private void loginNeeded() {
        sendBroadcast(new Intent("action.login.done").putExtra("result", 4));
    }
}
