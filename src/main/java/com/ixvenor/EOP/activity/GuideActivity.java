/*
 * Walks the user through three stacked guide panels and shows one at a time. Each tap on the next
 * arrow moves forward one panel. On the last panel the skip and next icons are swapped for a
 * confirm button. The back key is ignored, so closeView is the way out: it stores false under
 * "isshowtour" and finishes.
 */
package com.ixvenor.EOP.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chongbang.EOP.R;
import com.briroza.platform.framework.helper.MFSPHelper;

import java.util.ArrayList;

public class GuideActivity extends Activity {

    /**
     * Panels in display order; each one's list index is compared with currentGuide to choose the
     * single visible panel.
     */
    private ArrayList<RelativeLayout> guideLayout;
    /**
     * Index of the panel on screen; starts at the int default 0 and only increases.
     */
    private int currentGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        initView();
    }

    private void initView() {
        guideLayout = new ArrayList<>();

        RelativeLayout guideLayout1 = (RelativeLayout) findViewById(R.id.ll_guide_1);
        guideLayout.add(guideLayout1);
        RelativeLayout guideLayout2 = (RelativeLayout) findViewById(R.id.ll_guide_2);
        guideLayout.add(guideLayout2);
        RelativeLayout guideLayout3 = (RelativeLayout) findViewById(R.id.ll_guide_3);
        guideLayout.add(guideLayout3);

        final ImageView iv_jump = (ImageView) findViewById(R.id.iv_jump);
        final ImageView iv_next = (ImageView) findViewById(R.id.iv_next);
        final Button bt_confirm = (Button) findViewById(R.id.bt_confirm);

        findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentGuide++;
                for (int i = 0; i < guideLayout.size(); i++) {
                    RelativeLayout relativeLayout = guideLayout.get(i);
                    if (i == currentGuide) {
                        relativeLayout.setVisibility(View.VISIBLE);
                    } else {
                        relativeLayout.setVisibility(View.GONE);
                    }
                }

                // With three panels this runs when currentGuide reaches 2. Hiding the next icon
                // also stops further taps from pushing the index past the last panel.
                if(currentGuide == guideLayout.size()-1){
                    iv_jump.setVisibility(View.GONE);
                    iv_next.setVisibility(View.GONE);
                    bt_confirm.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Left empty so the back key does nothing while the guide is showing.
     */
    @Override
    public void onBackPressed() {

    }

    public void closeView(View view){
        MFSPHelper.setBoolean("isshowtour",false);
        finish();
    }
}
