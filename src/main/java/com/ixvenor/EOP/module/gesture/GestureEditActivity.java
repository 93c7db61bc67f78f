/*
 * Lets the user draw a gesture twice and compares the two codes. The first drawing is held in
 * firstCode and the pad is cleared at once. A matching second drawing is saved as "GestureCode",
 * "gestureFlag" is set to "1" and CommConstants.isGestureOK is set to true. A differing drawing
 * resets the process with a shake animation. After a save, the screen closes itself if the "from"
 * extra names MainActivity; otherwise it pops back to the last MainActivity in the application
 * stack.
 */
package com.ixvenor.EOP.module.gesture;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.view.gesture.GestureContentView;
import com.ixvenor.EOP.view.gesture.GestureDrawline;

/**
 * Sets a new gesture: drawn once, then again to confirm. The confirmed code is stored as the user's
 * "GestureCode"; then the screen returns as SmsVerificationActivity does (finish when opened
 * from MainActivity, else back to MainActivity).
 */
public class GestureEditActivity extends BaseActivity {

    private GestureContentView mGestureContentView;
    private TextView mTextTip;
    /** The first drawing, null until drawn. */
    private String firstCode;
    /**
     * Holds the "from" extra; it is null when the caller sent none, and that case takes the
     * pop-to-MainActivity branch.
     */
    private String From;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        From = getIntent().getStringExtra("from");

        TextView title = (TextView) findViewById(R.id.common_top_title);
        title.setText(getString(R.string.setup_gesture_code));
        ImageView back = (ImageView) findViewById(R.id.common_top_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTextTip = (TextView) findViewById(R.id.text_tip);

        mGestureContentView = new GestureContentView(this, false, "",
                new GestureDrawline.GestureCallBack() {
                    @Override
                    public void checkedSuccess() {
                    }

                    @Override
                    public void checkedFail() {
                    }

                    @Override
                    public void onGestureCodeInput(String inputCode) {
                        // firstCode == null means this drawing is the first of the pair.
                        if (firstCode == null) {
                            firstCode = inputCode;
                            // Clears with 0 so the pad is empty for the second drawing.
                            mGestureContentView.clearDrawlineState(0L);
                            mTextTip.setText(getString(R.string.gesture_draw_again));
                        } else if (firstCode.equals(inputCode)) {
                            // Written to the user's preferences, while the static flag below
                            // updates the state held in memory for this process.
                            UserSPHelper.setString("GestureCode", inputCode);
                            UserSPHelper.setString("gestureFlag", "1");
                            CommConstants.isGestureOK = true;
                            ToastUtils.showToast(context, getString(R.string.gesture_set_success));
                            // Compares against the simple class name "MainActivity"; any other
                            // value, null included, takes the else branch.
                            if (MainActivity.class.getSimpleName().equals(From)) {
                                finish();
                            } else {
                                // Finishes everything opened after the last tracked MainActivity,
                                // this screen included. If no MainActivity is tracked, nothing is
                                // finished and the screen stays open.
                                EOPApplication.popOneActivity(context, MainActivity.class);
                            }
                        } else {
                            // Starts the pair over; passing 1300 instead of 0 leaves the wrong
                            // drawing's clear to happen later.
                            firstCode = null;
                            mGestureContentView.clearDrawlineState(1300L);
                            mTextTip.setText(getString(R.string.gesture_draw_different));
                            mTextTip.startAnimation(AnimationUtils.loadAnimation(
                                    GestureEditActivity.this, R.anim.shake));
                        }
                    }
                });
        mGestureContentView.setParentView((FrameLayout) findViewById(R.id.gesture_container));
    }
}
