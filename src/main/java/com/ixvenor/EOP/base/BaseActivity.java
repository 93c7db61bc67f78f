/*
 * Common base for the app's screens that keeps the user's session alive across activities.
 * onCreate either restarts the whole app when the global running flag is off, or adds the activity
 * to the application's list and listens for mail-sent and login-message broadcasts; onDestroy
 * undoes that registration. onResume recolors the top bar for non-default skins, reconnects the
 * chat connection and clears notifications. After the first resume, it also checks the server
 * token and, if the server rejects it, logs in again with stored credentials through login() and
 * doResult(). The static loginXmppFlag is shared by every subclass.
 */
package com.ixvenor.EOP.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.chongbang.EOP.R;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.LoginInfo;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.common.utils.Json2ObjUtils;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.helper.MFHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.AppLanguageUtils;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.Obj2JsonUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.im.helper.XmppHelper;
import com.briroza.platform.im.manager.XmppManager;
import com.ixvenor.EOP.activity.DialogActivity;
import com.ixvenor.EOP.Test.Manifest;
import com.ixvenor.EOP.application.EOPApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

    /**
     * Set to this activity in onCreate and used by the login callbacks to build CommonHelper and
     * read the device id.
     */
    protected Context context = null;
    protected DialogUtils progressDialogUtil;
    protected CommonHelper tools;
    /**
     * Being static, it is shared by all subclasses; onResume raises it from 0 to 1 once and never
     * lowers it, so only the very first resume skips the token check.
     */
    protected static int loginXmppFlag = 0;
    /**
     * Non-null only when onCreate took the registration branch; onDestroy relies on that so it
     * never unregisters a receiver that was not registered.
     */
    private SendMailSuccessReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        tools = new CommonHelper(context);
        progressDialogUtil = DialogUtils.getInstants();
        // When the global running flag is off, the app is restarted instead and none of the setup
        // below happens, so receiver stays null.
        if(!CommConstants.IS_RUNNING){
            EOPApplication.restartApp(getApplicationContext());
        }else {
            EOPApplication.addActivity(this);

            IntentFilter filter = new IntentFilter("action.send.mail.success");
            filter.addAction("simple.login.receive");
            receiver = new SendMailSuccessReceiver();
            // Only senders holding the RECV_OFFLine permission can deliver these broadcasts; both
            // actions go to SendMailSuccessReceiver.
            registerReceiver(receiver, filter, Manifest.permission.RECV_OFFLine, null);

            // Reapplied on every create so this activity's resources follow the language held in
            // the application's LOCALE.
            AppLanguageUtils.changeAppLanguage(this, EOPApplication.LOCALE.getLanguage());

        }

    }

    @Override
    public void onBackPressed() {
        // Removes the activity through the application's activity list instead of the default back
        // handling; super is not called.
        EOPApplication.popActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Any skin other than the default paints the common top bar with
        // BaseApplication.TOP_COLOR; layouts without that view are left as they are.
        if (!"defaultStyle".equals(MFSPHelper.getString("skinType"))) {
            RelativeLayout topRl = (RelativeLayout) findViewById(R.id.common_top_layout);
            if(topRl != null){
                topRl.setBackgroundColor(Color.parseColor(BaseApplication.TOP_COLOR));
            }
        }
        if(!CommConstants.IS_RUNNING){
            EOPApplication.restartApp(getApplicationContext());
        }else {
            // A connection reported as down is torn down first, so loginXMPP starts from a fresh
            // state.
            if (!XmppManager.getInstance().isConnected()) {
                XmppManager.getInstance().disconnect();
                new XmppHelper(getApplicationContext()).loginXMPP();
            }
            try {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                // The first resume only raises the flag; later resumes call login() when the
                // connection is still reported as down after the reconnect attempt above.
                if (loginXmppFlag == 0) {
                    loginXmppFlag++;
                } else {
                    if (!XmppManager.getInstance().isConnected()) {
                        login();
                    }
                }
            } catch (Exception e) {
                // Failures from the notification service or the login branch are only printed, so
                // resume still completes.
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one when the activity is
        // reused.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // The dialog is dismissed and the receiver unregistered only on the same branch, when
            // onCreate registered it.
            progressDialogUtil.dismiss();
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Only hides the soft keyboard, using the window token of the given view; it never shows it.
     */
    public void showOrHide(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public Context getContext() {
        return context;
    }
    /**
     * Handles the two actions registered in onCreate. The mail-sent action shows a toast. The
     * login-message action with type "500" opens DialogActivity carrying the broadcast's body.
     * Other types are ignored.
     */
    private class SendMailSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("action.send.mail.success".equals(intent.getAction())){
                ToastUtils.showToast(context, getString(R.string.mail_send_success));
            }else {
                if ("500".equals(intent.getStringExtra("type"))) {
                    Intent intent1 = new Intent(context, DialogActivity.class);
                    intent1.putExtra("body", intent.getStringExtra("body"));
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed from the receiver's context,
                    // which need not be an activity.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }
            }

        }
    }


    /**
     * Makes two chained requests. First, a GET to URL_CHECK_TOKEN with EOPApplication.Token in the
     * token header. Only when its JSON has ok false, a JSON POST of the stored username, password,
     * device type "2" and device id goes to URL_LOGIN_VERIFY, and its reply goes to doResult.
     * Network errors in either step are only printed.
     */
    private void login(){
        OkHttpUtils.get().url(CommConstants.URL_CHECK_TOKEN).addHeader("token",EOPApplication.Token).build().execute(new com.briroza.platform.framework.core.okhttp.callback.Callback() {
            @Override
            public Object parseNetworkResponse(final Response response) throws Exception {
                return response.body().string();
            }

            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Object response) throws JSONException {
                // A null body stops here; a body that is not JSON or lacks ok throws JSONException
                // out of this callback.
                if(response != null ){
                    JSONObject jobj = new JSONObject(response.toString());
                    boolean ok = jobj.getBoolean("ok");
                    if (!ok) {

                        CommonHelper common = new CommonHelper(context);
                        LoginInfo loginConfig = common.getLoginConfig();
                        Map<String, String> param = new HashMap<>();
                        String user = loginConfig.getmUserInfo().getEmpAdname();
                        param.put("username", user);
                        param.put("password", loginConfig.getPassword());
                        param.put("deviceType","2");
                        param.put("device",MFHelper.getDeviceId(context));
                        OkHttpUtils.postString()
                                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                                .url(CommConstants.URL_LOGIN_VERIFY)
                                .content(Obj2JsonUtils.map2json(param))
                                .build().execute(new com.briroza.platform.framework.core.okhttp.callback.Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response) throws Exception {
                                return response.body().string();
                            }

                            @Override
                            public void onError(Call call, Exception e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Object response) throws JSONException {
                                doResult(new JSONObject(response.toString()));
                            }
                        });
                    }

                }

            }
        });
    }


    /**
     * Maps the login reply to a code: 4 if result is null or an exception occurs, 0 when ok is
     * true, 6 when ok is false. Example: {"ok":true,"value":"t"} without objValue stores the
     * ticket, then getString throws, so the code stays 4 and IS_LOGIN_EOP_SERVER becomes false.
     */
    private Integer doResult(JSONObject result){
        int code = 4;
        try{
            if(result != null){
                boolean ok = result.getBoolean("ok");
                if(ok){
                    // The value key is optional, but objValue below is required on success.
                    if(result.has("value")){
                        MFSPHelper.setString("ticket",result.getString("value"));
                    }

                    UserInfo user = Json2ObjUtils.getUserInfoFromJson(result.getString("objValue"));

                    CommonHelper common = new CommonHelper(context);
                    // Updates the shared login config in memory before persisting it, so both the
                    // global and the stored copy hold the new user.
                    CommConstants.loginConfig.setmUserInfo(user);
                    common.saveLoginConfig(CommConstants.loginConfig);

                    BaseApplication.Token = user.getOpenFireToken();
                    // Reconnects the chat connection with the new token only when it is reported
                    // as down.
                    if (!XmppManager.getInstance().isConnected()) {
                        XmppManager.getInstance().disconnect();
                        new XmppHelper(getApplicationContext()).loginXMPP();
                    }
                    code = 0;
                }else {
                    code = 6;
                }
            }
        }
        catch (Exception e){
            CommConstants.IS_LOGIN_EOP_SERVER = false;
            e.printStackTrace();
        }
        return  code;
    }

}
