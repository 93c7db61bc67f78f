/*
 * Shows the current user's one-time password, one character per box, with the seconds left in its
 * period. initView collects six digit views in display order. onResume asks OtpToken for a token,
 * but only when the user has a non-empty secret. The library answers through onGetOtpToken, which
 * fills the clock, the countdown and the digit boxes. OtpToken.init runs once in onCreate, and
 * onStop stops generation so it restarts on the next onResume.
 */
package com.ixvenor.EOP.module.workbench.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.idsmanager.otplibrary.OtpToken;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.view.ClockView;
import com.ixvenor.EOP.base.BaseActivity;

import java.util.ArrayList;

/**
 * @Description: 动态密码页面
 */
public class DynamicPasswordActivity extends BaseActivity implements OtpToken.OnGetOtpTokenClickImpl {
    /**
     * Digit boxes in display order: index i shows character i of the token.
     */
    private ArrayList<TextView> list = new ArrayList<>();
    private ClockView clock_view;
    private TextView tv_count_down;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_password);
        initView();
        initDate();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.common_top_title);
        title.setText(getString(R.string.dynamic_password));
        ImageView back = (ImageView) findViewById(R.id.common_top_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        clock_view = (ClockView) findViewById(R.id.clock_view);
        tv_count_down = (TextView) findViewById(R.id.tv_count_down);
        TextView tv_dynamic_password_1 = (TextView) findViewById(R.id.tv_dynamic_password_1);
        TextView tv_dynamic_password_2 = (TextView) findViewById(R.id.tv_dynamic_password_2);
        TextView tv_dynamic_password_3 = (TextView) findViewById(R.id.tv_dynamic_password_3);
        TextView tv_dynamic_password_4 = (TextView) findViewById(R.id.tv_dynamic_password_4);
        TextView tv_dynamic_password_5 = (TextView) findViewById(R.id.tv_dynamic_password_5);
        TextView tv_dynamic_password_6 = (TextView) findViewById(R.id.tv_dynamic_password_6);
        list.add(tv_dynamic_password_1);
        list.add(tv_dynamic_password_2);
        list.add(tv_dynamic_password_3);
        list.add(tv_dynamic_password_4);
        list.add(tv_dynamic_password_5);
        list.add(tv_dynamic_password_6);
    }

    private void initDate() {
        OtpToken.init(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo userInfo = CommConstants.loginConfig.getmUserInfo();
        // With no user or an empty secret no request is made, and the boxes keep whatever text
        // they already show.
        if (userInfo != null && StringUtils.notEmpty(userInfo.getSecret())) {
            OtpToken.getOtpToken(userInfo.getSecret(), this);
        }
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, and paired with the request in onResume, so the generator
        // only runs while the page is visible.
        OtpToken.stopOpt();
        super.onStop();
    }

    @Override
    public void onErrorMessage(String message) {

    }

    @Override
    public void onGetOtpToken(String otpToken, int termDuration) {
        // termDuration drives both the clock animation and the numeric countdown.
        clock_view.setStartSecond(termDuration);
        tv_count_down.setText(String.valueOf(termDuration));
        char[] tokenArr = otpToken.toCharArray();
        // Each character fills the box at the same index, so the token can be no longer than the
        // six views held in list.
        for (int i = 0; i < tokenArr.length; i++) {
            list.get(i).setText(String.valueOf(tokenArr[i]));
        }
    }
}
