/*
 * Checks both fields, then posts the credentials as JSON to the login endpoint. On success it
 * stores the user in the login config, on disk, in the app-wide token and in per-user preferences.
 * It then starts the chat login and replaces itself with the home screen. Failures are shown only
 * as toasts, and the screen stays open.
 */
package com.ixvenor.EOP.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.LoginInfo;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.common.utils.Json2ObjUtils;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.utils.Obj2JsonUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.im.helper.XmppHelper;
import com.ixvenor.EOP.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User name and password login. On success it saves the login and opens the home screen.
 */
public class LoginActivity extends BaseActivity {

    private EditText etUserName;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUserName = (EditText) findViewById(R.id.et_user_name);
        etPassword = (EditText) findViewById(R.id.et_password);
        Button login = (Button) findViewById(R.id.bt_login);
        TextView forgetPassword = (TextView) findViewById(R.id.tv_forget_password);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ReSetPasswordActivity.class));
            }
        });
    }

    private void login() {
        // The user name is trimmed but the password is sent exactly as typed, spaces included.
        String userName = etUserName.getText().toString().trim();
        final String password = etPassword.getText().toString();
        if (StringUtils.empty(userName)) {
            ToastUtils.showToast(context, getString(R.string.user_input_user_name));
            return;
        }
        if (StringUtils.empty(password)) {
            ToastUtils.showToast(context, getString(R.string.login_input_password));
            return;
        }

        Map<String, String> param = new HashMap<>();
        param.put("username", userName);
        param.put("password", password);
        param.put("deviceType", "2");
        param.put("device", MFHelper.getDeviceId(context));
        progressDialogUtil.showLoadingDialog(this, getString(R.string.login_loading), false);
        OkHttpUtils.postString()
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .url(CommConstants.URL_LOGIN_VERIFY)
                .content(Obj2JsonUtils.map2json(param))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // The loading dialog is dismissed first on both the error path and the response
                // path.
                progressDialogUtil.dismiss();
                ToastUtils.showToast(context, getString(R.string.login_fail));
            }

            @Override
            public void onResponse(String response) throws JSONException {
                progressDialogUtil.dismiss();
                JSONObject result = new JSONObject(response);
                if (!result.getBoolean("ok")) {
                    // When "ok" is false, the server's "value" is shown as the error text.
                    ToastUtils.showToast(context, result.optString("value"));
                    return;
                }
                // On success "value" carries the ticket, which is saved only when the key is
                // present.
                if (result.has("value")) {
                    MFSPHelper.setString("ticket", result.getString("value"));
                }
                UserInfo user = Json2ObjUtils.getUserInfoFromJson(result.getString("objValue"));
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setmUserInfo(user);
                loginInfo.setPassword(password);
                CommConstants.loginConfig = loginInfo;
                new CommonHelper(context).saveLoginConfig(loginInfo);
                // The token is set before the chat login below, which runs after it in the same
                // callback.
                BaseApplication.Token = user.getOpenFireToken();
                // Points the per-user preferences at this user, so later reads such as the home
                // screen's gesture flag refer to the user who just logged in.
                UserSPHelper.initialize(context, user.getId());
                // Uses the application context because this activity finishes right after.
                new XmppHelper(getApplicationContext()).loginXMPP();

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen, so Back from the home screen does not return
                // to it.
                finish();
            }
        });
    }
}
