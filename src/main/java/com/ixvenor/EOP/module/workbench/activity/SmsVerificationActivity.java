/*
 * Shows a masked phone number, lets the user request an SMS code, and on confirm moves on to the
 * main screen or to gesture setup. initDate reads the "from" and "phone" extras and wires the
 * buttons only when a phone number is present. getSMSCode requests a code; on success it starts a
 * 60-second countdown, where a Timer thread posts messages to MyHandler and the handler updates
 * tv_get_sms on the main thread. Confirm reads the CHANNEL_TYPE application meta-data: for "pro",
 * verificationSMSCode checks the code with the server before navigating, and for any other value
 * the code navigates at once. Both paths use the skipGesture preference and From in the same way.
 */
package com.ixvenor.EOP.module.workbench.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.gesture.GestureEditActivity;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;

/**
 * 短信验证
 */
public class SmsVerificationActivity extends BaseActivity {

    private TextView tv_sms_send;
    private TextView tv_get_sms;
    private EditText et_sms_code;
    private Button bt_confirm;

    /**
     * Holds the "from" extra. It is compared with MainActivity's simple name to decide between
     * finish() and popOneActivity, and it is passed on to GestureEditActivity.
     */
    private String From;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification);
        initView();
        initDate();
    }

    /**
     * Created in initDate only on the branch that has a phone number. The countdown's timer task
     * sends its messages through it.
     */
    MyHandler handler;

    private void initView() {
        TextView textView = (TextView) findViewById(R.id.common_top_title);
        textView.setText(getString(R.string.sms_code_verification));

        ImageView iv_back = (ImageView) findViewById(R.id.common_top_left);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView iv_close = (ImageView) findViewById(R.id.common_top_right);
        iv_close.setImageResource(R.drawable.icon_sms_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The close icon gets an image and a listener but starts out hidden.
        iv_close.setVisibility(View.GONE);

        tv_sms_send = (TextView) findViewById(R.id.tv_sms_send);
        tv_get_sms = (TextView) findViewById(R.id.tv_get_sms);
        et_sms_code = (EditText) findViewById(R.id.et_sms_code);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
    }

    private void initDate() {
        From = getIntent().getStringExtra("from");
        String PHONE = getIntent().getStringExtra("phone");

        if (StringUtils.notEmpty(PHONE)){
            // Keeps the first three and the trailing digits and masks indexes 3 to 6. For example
            // "13812345678" becomes "138" + "****" + "5678".
            String phone = PHONE.substring(0, 3) + "****" + PHONE.substring(7);

            tv_sms_send.setText(String.format(getString(R.string.send_sms_to), phone));

            bt_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // CHANNEL_TYPE is read from the manifest meta-data on every click. Any
                    // exception raised while reading it is printed, and the click then does
                    // nothing more.
                    PackageManager pm = context.getPackageManager();
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        String CHANNEL_TYPE = appInfo.metaData.getString("CHANNEL_TYPE");
                        if ("pro".equals(CHANNEL_TYPE)) {
                            verificationSMSCode();
                        } else {
                            // Same navigation as the success branch of verificationSMSCode. When
                            // skipGesture is "1", the activity finishes if it was opened from
                            // MainActivity and otherwise calls popOneActivity toward MainActivity.
                            // For any other skipGesture value, GestureEditActivity is started and
                            // From is passed along.
                            if ("1".equals(UserSPHelper.getString("skipGesture"))) {
                                if (MainActivity.class.getSimpleName().equals(From)) {
                                    finish();
                                } else {
                                    EOPApplication.popOneActivity(context, MainActivity.class);
                                }
                            } else {//跳转至手势登录
                                Intent intentGesture = new Intent(context, GestureEditActivity.class);
                                intentGesture.putExtra("from", From);
                                startActivity(intentGesture);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            tv_get_sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getSMSCode();
                }
            });

            handler = new MyHandler();
        }else {
            ToastUtils.showToast(this, getString(R.string.no_phone_number));
        }

    }

    /**
     * timer and recLen are written by the Timer thread and read by MyHandler on the main thread.
     */
    Timer timer = null;

    int recLen = 0;

    //倒计时
    void timeCountdown() {
        // Each tick decrements recLen before posting message 0. The first tick runs at once and
        // shows "59s"; after 59 more ticks recLen is 0, "0s" is shown, the timer is cancelled and
        // message 1 restores the label, roughly 59 seconds later.
        recLen = 60;
        // A new Timer is made on each call. tv_get_sms stays disabled from a successful request
        // until message 1, so a second countdown cannot start while one is running.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                recLen--;
                handler.sendEmptyMessage(0);
                if (recLen <= 0) {
                    timer.cancel();
                    handler.sendEmptyMessage(1);
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the timer thread from posting further updates once the activity is
        // destroyed.
        if (timer != null) timer.cancel();
    }

    /**
     * Built on the main thread in initDate, so handleMessage runs there. what 0 shows the
     * remaining seconds, and what 1 restores the label and re-enables the button.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    tv_get_sms.setText(recLen + "s");
                    break;
                case 1:
                    tv_get_sms.setText(getString(R.string.get_sms_code));
                    tv_get_sms.setEnabled(true);
                    break;
            }
        }
    }

    //获取短信验证码
    private void getSMSCode() {
        progressDialogUtil.showLoadingDialog(this, getString(R.string.loading), false);
        // The request URL is filled in with the empAdname preference.
        String url = String.format(CommConstants.URL_GET_SMS_CODE, MFSPHelper.getString("empAdname"));
        OkHttpUtils.getWithToken()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(SmsVerificationActivity.this, getString(R.string.get_sms_verification_fail));
                        progressDialogUtil.dismiss();
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        progressDialogUtil.dismiss();
                        // An empty body only closes the dialog, with no toast and no countdown.
                        if (StringUtils.empty(response)) {
                            return;
                        }
                        BaseModel baseModel = JSON.parseObject(response, BaseModel.class);
                        if (baseModel.isOk()) {
                            // The countdown starts and the button is disabled only when the server
                            // reports success.
                            timeCountdown();
                            tv_get_sms.setEnabled(false);
                            ToastUtils.showToast(SmsVerificationActivity.this, getString(R.string.get_sms_verification_success));
                        } else {
                            ToastUtils.showToast(SmsVerificationActivity.this, getString(R.string.get_sms_verification_fail));
                        }
                    }
                });
    }

    //校验验证码
    private void verificationSMSCode() {
        // Input is trimmed, so input made only of spaces counts as empty and returns before any
        // dialog or request.
        String sms_code = et_sms_code.getText().toString().trim();
        if (StringUtils.empty(sms_code)) {
            ToastUtils.showToast(SmsVerificationActivity.this, getString(R.string.input_sms_verification));
            return;
        }

        progressDialogUtil.showLoadingDialog(this, getString(R.string.loading), false);
        // The URL takes empAdname and then the entered code as its two format arguments.
        String url = String.format(CommConstants.URL_VERIFICATION_SMS_CODE, MFSPHelper.getString("empAdname"), sms_code);
        OkHttpUtils.getWithToken()
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(SmsVerificationActivity.this, getString(R.string.sms_verification_fail));
                        progressDialogUtil.dismiss();
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        progressDialogUtil.dismiss();
                        if (StringUtils.empty(response)) {
                            return;
                        }
                        BaseModel baseModel = JSON.parseObject(response, BaseModel.class);
                        if (baseModel.isOk()) {
                            // Successful verification leads to the same finish, popOneActivity or
                            // gesture-setup choice as the non-"pro" confirm path.
                            if ("1".equals(UserSPHelper.getString("skipGesture"))) {
                                if (MainActivity.class.getSimpleName().equals(From)) {
                                    finish();
                                } else {
                                    EOPApplication.popOneActivity(context, MainActivity.class);
                                }

                            } else {
                                Intent intentGesture = new Intent(context, GestureEditActivity.class);
                                intentGesture.putExtra("from", From);
                                startActivity(intentGesture);
                            }
                        } else {
                            ToastUtils.showToast(SmsVerificationActivity.this, getString(R.string.sms_verification_fail));
                        }
                    }
                });
    }
}
