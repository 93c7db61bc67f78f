/*
 * Shows a single-button dialog with the message passed in the "body" extra. Tapping the button
 * stops the service through ServiceHelper, calls EOPApplication.exit(), and relaunches
 * SplashActivity with the "freeLogin" extra. Back presses and touches outside the dialog are
 * ignored, so that button is the only way out.
 */
package com.ixvenor.EOP.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.im.helper.ServiceHelper;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;

import java.util.Locale;

public class DialogActivity extends BaseActivity {

    private TextView title;
    private TextView txt;
    private TextView content;
    private Button cancle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_dialog_for_others);setFinishOnTouchOutside(false);

        title = (TextView) findViewById(R.id.dialog_title);
        txt = (TextView) findViewById(R.id.dialog_txt);
        content = (TextView) findViewById(R.id.dialog_txt_detail);


        Button know = (Button) findViewById(R.id.dialog_btn);
        cancle = (Button) findViewById(R.id.dialog_cancel_btn);
        know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceHelper serviceHelper=new ServiceHelper();
                serviceHelper.stopService();

                EOPApplication.exit();

                Intent intent = new Intent(DialogActivity.this, SplashActivity.class);
                intent.putExtra("freeLogin", "1");
                // Combining NEW_TASK with CLEAR_TASK removes every existing activity, so the
                // splash screen starts a fresh task with nothing behind it.
                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        String body = getIntent().getStringExtra("body");

        //解决英文状态下的中文自适应问题
        if (!TextUtils.isEmpty(body)) {

            // The locale is compared by reference with Locale.ENGLISH. Any body containing the
            // phrase is replaced as a whole, not just the matching part.
            if(EOPApplication.LOCALE == Locale.ENGLISH&&body.contains("用户认证信息已过期，请重新登录")){
                body = "User authentication information expired, please log in again!";
            }
            setSimpleDialog(body);
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Hides the title, the secondary text line and the cancel button, leaving only the message and
     * the single button.
     */
    private void setSimpleDialog(String message) {
        title.setVisibility(View.GONE);
        txt.setVisibility(View.GONE);
        cancle.setVisibility(View.GONE);
        content.setText(message);
    }

}
