/*
 * Submits an activity's sign-in code to the server with the user's token. The code is taken from
 * the text box on confirm, or submitted automatically when it arrives in the "code" extra.
 * isLoading keeps one request in flight at a time; it is set before the call and cleared in both
 * callbacks along with the loading dialog. A response counts as a success only when "ok" is true
 * and objValue.registerUser is present. In that case the three permission strings are copied into
 * the result and the screen finishes. Otherwise the server's "value" text, or a generic error, is
 * shown and the screen stays open for another try.
 */
package com.ixvenor.EOP.module.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;

import okhttp3.Call;

/**
 * QR-code sign-in for an activity ("bdoActivityMo"). There is no scanner: the scanned code is
 * typed in, or given as the extra "code", and sent to the server. On success it returns RESULT_OK
 * with the extras "canJoin", "canUnJoin" and "canSignIn".
 */
public class BDOSignInActivity extends BaseActivity {

    /**
     * Read from the extra and used for the activityId parameter on every request, so the caller
     * must supply it.
     */
    private BDOActivityMo bdoActivityMo;
    private EditText etCode;
    /**
     * True from the moment a request is sent until either callback runs.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdo_sign_in);
        bdoActivityMo = (BDOActivityMo) getIntent().getSerializableExtra("bdoActivityMo");

        TextView title = (TextView) findViewById(R.id.common_top_title);
        title.setText(R.string.my_activities_sign_in);
        ImageView back = (ImageView) findViewById(R.id.common_top_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        etCode = (EditText) findViewById(R.id.et_sign_in_code);
        Button confirm = (Button) findViewById(R.id.bt_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(etCode.getText().toString().trim());
            }
        });

        String code = getIntent().getStringExtra("code");
        // With a prefilled code the request goes out at once; the box shows it for a retry.
        if (StringUtils.notEmpty(code)) {
            etCode.setText(code);
            signIn(code);
        }
    }

    private void signIn(String code) {
        // Ignores taps while a request is in flight, so no duplicate sign-ins are sent.
        if (isLoading) {
            return;
        }
        // An empty code sends nothing and shows the input hint instead.
        if (StringUtils.empty(code)) {
            ToastUtils.showToast(context, getString(R.string.events_sign_in_code_hint));
            return;
        }
        isLoading = true;
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        OkHttpUtils.getWithToken()
                .url(CommConstants.URL_ACTIVITY_SIGN_IN_QRCODE)
                .addParams("activityId", bdoActivityMo.getId())
                .addParams("code", code)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        isLoading = false;
                        DialogUtils.getInstants().dismiss();
                        String message = null;
                        try {
                            // Tries to read the error text as JSON with a "message" field; if that
                            // fails, the exception is caught, message stays null and the generic
                            // error is used.
                            message = JSON.parseObject(e.getMessage()).getString("message");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        ToastUtils.showToast(context, message != null ? message : getString(R.string.sign_error));
                    }

                    @Override
                    public void onResponse(String response) {
                        isLoading = false;
                        DialogUtils.getInstants().dismiss();
                        JSONObject json = JSON.parseObject(response);
                        JSONObject objValue = json.getJSONObject("objValue");
                        JSONObject registerUser = objValue == null ? null : objValue.getJSONObject("registerUser");
                        // A missing objValue or registerUser is treated like "ok" being false.
                        if (!json.getBooleanValue("ok") || registerUser == null) {
                            String value = json.getString("value");
                            // Falls back to the generic error when "value" is absent or empty.
                            ToastUtils.showToast(context, TextUtils.isEmpty(value) ? getString(R.string.sign_error) : value);
                            return;
                        }
                        ToastUtils.showToast(context, getString(R.string.my_activities_sign_in_success));
                        Intent data = new Intent();
                        // Copied as strings as they arrive; a key missing from registerUser gives
                        // a null extra.
                        data.putExtra("canJoin", registerUser.getString("canJoin"));
                        data.putExtra("canUnJoin", registerUser.getString("canUnJoin"));
                        data.putExtra("canSignIn", registerUser.getString("canSignIn"));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
    }
}
