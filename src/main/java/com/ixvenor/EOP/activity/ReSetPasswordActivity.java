/*
 * Resets a forgotten password in two server calls. First, the SMS link sends the user name, and on
 * success the link is disabled for a 60-second countdown. Second, the confirm button checks each
 * field in order, then posts the user name, the SMS code and the encrypted new password. Network
 * callbacks and a Timer thread send numbered messages to a shared Handler. That Handler updates
 * the views, dismisses the loading dialog, saves the new password under "password" on success and
 * closes the screen.
 */
package com.ixvenor.EOP.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DES3Utils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ReSetPasswordActivity extends BaseActivity {

    private EditText etUserName;

    private EditText confirmPassword, newPassword, et_sms_code;
    private TextView tv_get_sms;
    private ImageView iv_new_password_eye, iv_confirm_password_eye;

    /**
     * Needs at least 8 characters taken from letters, digits, non-word characters and underscore.
     * Each lookahead rejects strings made only of two classes or fewer, so three of the four
     * classes are required. For example, "Abcdefg1" passes, while "abcdefg1" fails the
     * lower-plus-digit lookahead.
     */
    Pattern pattern = Pattern.compile("^(?![a-zA-Z]+$)(?![A-Z0-9]+$)(?![A-Z\\W_]+$)(?![a-z0-9]+$)" +
            "(?![a-z\\W_]+$)(?![0-9\\W_]+$)[a-zA-Z0-9\\W_]{8,}$"); //密码验证正则表达式

    /**
     * Set by the confirm handler just before updateUserPassword is called, which reads it into the
     * "code" parameter.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);

        initView();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.common_top_title);
        title.setText(getString(R.string.user_re_set_password));
        etUserName = (EditText) findViewById(R.id.et_user_name);
        newPassword = (EditText) findViewById(R.id.new_password);
        tv_get_sms = (TextView) findViewById(R.id.tv_get_sms);
        confirmPassword = (EditText) findViewById(R.id.confirm_password);
        et_sms_code = (EditText) findViewById(R.id.et_sms_code);
        ImageView commenLeft = (ImageView) findViewById(R.id.common_top_left);
        commenLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Button btConfirm = (Button) findViewById(R.id.bt_confirm);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user name is checked first, then the SMS code, then that the new password is
                // not empty. Each failure shows its own toast and stops.
                showOrHide(etUserName);

                String userName = etUserName.getText().toString().trim();
                if (StringUtils.empty(userName)) {
                    ToastUtils.showToast(context, getString(R.string.user_input_user_name));
                    return;
                }

                code = et_sms_code.getText().toString().trim();
                if (StringUtils.empty(code)){
                    ToastUtils.showToast(context,getString(R.string.input_sms_verification));
                    return;
                }
                String newStr = newPassword.getText().toString();
                if (StringUtils.empty(newStr)) {
                    ToastUtils.showToast(context, getString(R.string.user_info_new_password));
                    return;
                }
                String confirmPSW = confirmPassword.getText().toString();
                // The two entries must be equal before the complexity rule runs, so a mismatch
                // shows password_different and never reaches the regex.
                if (newStr.equals(confirmPSW)) {

                    Matcher m = pattern.matcher(newStr);
                    if (m.matches()) {
                        updateUserPassword(userName, newStr);
                    } else {
                        //密码规则要求至少8位，包含大写字母、小写字母、特殊字符、数字中3种及以上
                        EOPApplication.showToast(context, getString(R.string.password_rule_fail));
                    }


                } else {
                    EOPApplication.showToast(context, getString(R.string.password_different));
                }
            }
        });

        // 新密码是否可见
        iv_new_password_eye = (ImageView) findViewById(R.id.iv_new_password_eye);
        iv_new_password_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Masked is detected only by the exact text-plus-password type. Any other value,
                // including the visible-password type set here, makes the next tap restore
                // masking. The eye icon follows each change.
                if (newPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    iv_new_password_eye.setImageResource(R.drawable.login_open_eye);
                    newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iv_new_password_eye.setImageResource(R.drawable.login_close_eye);
                    newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // 确认密码是否可见
        iv_confirm_password_eye = (ImageView) findViewById(R.id.iv_confirm_password_eye);
        iv_confirm_password_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the new-password eye, applied to the confirmation field and its
                // own icon.
                if (confirmPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    iv_confirm_password_eye.setImageResource(R.drawable.login_open_eye);
                    confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iv_confirm_password_eye.setImageResource(R.drawable.login_close_eye);
                    confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        //点击获取验证码
        tv_get_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user name is the only input needed to request a code. The server's reply
                // decides whether the countdown starts.
                String userName = etUserName.getText().toString().trim();
                if (StringUtils.empty(userName)) {
                    ToastUtils.showToast(context, getString(R.string.user_input_user_name));
                    return;
                }
                getSMSCode(userName);

            }
        });
    }
    //计时
    Timer timer = null;

    /**
     * Written on the Timer thread in timeCountdown and shown on screen through message 3.
     */
    int recLen = 0;   //倒计时剩余秒数

    //更改时间
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {   //handler接收到消息后就会执行此方法

            super.handleMessage(msg);
            // Code 1 means the reset succeeded and code 2 means the network call failed. Code 3 is
            // a countdown tick and code 4 means the countdown has ended.
            switch (msg.what) {
                case 1:
                    progressDialogUtil.dismiss();
                    EOPApplication.showToast(context, getString(R.string.password_reset_success));
                    // 修改本地的密码
                    MFSPHelper.setString("password", newPassword.getText().toString());
                    // Leaves the screen after a successful reset, once the new password has been
                    // saved under "password".
                    onBackPressed();
                    break;
                case 2:
                    progressDialogUtil.dismiss();
                    EOPApplication.showToast(context, getString(R.string.password_reset_error));
                    break;
                case 3:
                    //display the time
                    tv_get_sms.setText(recLen + "s");
                    break;
                case 4:
                    //restore the button
                    tv_get_sms.setText(getString(R.string.get_sms_code));
                    tv_get_sms.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * The Timer's first run is immediate, then it runs once a second. Starting from 60, the first
     * tick shows "59s". After 60 ticks recLen is 0: "0s" is posted, the timer cancels itself, and
     * message 4 restores the label and enables the link again.
     */
    void timeCountdown() {
        recLen = 60;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                recLen--;
                handler.sendEmptyMessage(3);
                if (recLen <= 0) {
                    //关闭timer
                    timer.cancel();
                    handler.sendEmptyMessage(4);
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no more ticks are posted once the activity is destroyed.
        if (timer != null) timer.cancel();
    }

    /**
     * 获取验证码
     */
    private void getSMSCode(String userName) {
        // The loading dialog is dismissed in both onError and onResponse, including when the body
        // is empty.
        progressDialogUtil.showLoadingDialog(this, getString(R.string.loading), false);
        OkHttpUtils
                .getWithToken()
                .url(String.format(CommConstants.URL_FORGETPWD_SMS_CODE, userName))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        //获取验证码失败
                        ToastUtils.showToast(ReSetPasswordActivity.this, getString(R.string.get_sms_verification_fail));
                        progressDialogUtil.dismiss();
                    }

                    @Override
                    public void onResponse(String s) throws JSONException {
                        progressDialogUtil.dismiss();
                        if (StringUtils.empty(s)) {
                            return;
                        }
                        BaseModel baseModel = JSON.parseObject(s, BaseModel.class);
                        // The countdown starts and the link is disabled only on a successful
                        // reply; message 4 enables it again when time runs out.
                        if (baseModel.isOk()) {
                            timeCountdown();
                            tv_get_sms.setEnabled(false);
                            String mobolePhone = (String) baseModel.getObjValue();
                            if (StringUtils.notEmpty(mobolePhone)) {
                                // Keeps the first three and last four characters of an
                                // 11-character number, for example "12345678901" becomes
                                // "123****8901".
                                mobolePhone = mobolePhone.substring(0, 3).concat("****").concat(mobolePhone.substring(7));
                                //已向手机%s发送验证码
                                ToastUtils.showToast(ReSetPasswordActivity.this, String.format(getString(R.string.send_sms_to), mobolePhone));
                            } else {
                                ToastUtils.showToast(ReSetPasswordActivity.this, getString(R.string.get_sms_verification_fail));
                            }
                        } else {
                            // On a rejected request the server's own value text is shown and the
                            // link stays enabled.
                            ToastUtils.showToast(ReSetPasswordActivity.this, baseModel.getValue());
                        }

                    }
                });
    }

    /**
     * 更改用户密码
     *
     * @param userName
     * @param newPassWord
     */
    public void updateUserPassword(String userName, String newPassWord) {

        String password = "";
        try {
            // The password is encrypted with DES3Utils.encryptDES before sending; an exception
            // here is only printed, and the request below still goes out.
            password = DES3Utils.encryptDES(newPassWord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // newPwd and checkPwd both carry the same encrypted value, because the two entries were
        // already compared on screen.
        OkHttpUtils
                .postWithToken()
                .url(CommConstants.URL_RESETPWD_SMS_CODE)
                .addParams("empAdname", userName)
                .addParams("code", code)
                .addParams("newPwd", password)
                .addParams("checkPwd", password)
                .build()
                .execute(new StringCallback() {
                    // A network failure is handled through message 2, which dismisses the dialog
                    // and shows password_reset_error.
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        //密码修改失败
                        handler.sendEmptyMessage(2);

                    }

                    @Override
                    public void onResponse(String s) throws JSONException {
                        // Read with org.json rather than BaseModel. A body without "ok", or a
                        // false reply without "value", makes getBoolean or getString throw the
                        // JSONException that this method declares.
                        JSONObject baseResource = new JSONObject(s);
                        boolean b = baseResource.getBoolean("ok");
                        if (b) {
                            // The dialog is dismissed and the new password saved in message 1 on
                            // the handler; the failure branch dismisses the dialog right here.
                            handler.sendEmptyMessage(1);
                        } else {
                            progressDialogUtil.dismiss();
                            String value = baseResource.getString("value");

                            EOPApplication.showToast(context, value);
                        }
                    }
                });
    }
}
