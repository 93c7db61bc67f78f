/*
 * Hosts four pages of activity lists in a ViewPager (my, joined, created, drafts), with four tab
 * labels and an underline indicator kept in step. onCreate finds views, asks the server whether
 * the user may create activities, wires the top bar and then builds the pages. The top-right add
 * button stays hidden unless that check succeeds; it opens the create screen for a result, and a
 * RESULT_OK return refreshes all four lists. Tab clicks and page swipes both write the shared
 * currentItem index and recolor the labels through initTextColor.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.view.pageIndicator.UnderlinePageIndicator;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.fragment.MyActivitiesFragment;
import com.ixvenor.EOP.module.bdoActivity.fragment.MyActivitiesFragment2;
import com.ixvenor.EOP.module.workbench.adapter.FragmentPageAdapter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;

/**
 * 活动列表
 */
public class BDOActivitiesActivity extends BaseActivity {

    /**
     * List type keys passed to the fragments; each page is created with one of them.
     */
    public static final String ACTIVITIES_MY = "my";
    public static final String ACTIVITIES_JOIN = "join";
    public static final String ACTIVITIES_CREATE = "create";
    public static final String ACTIVITIES_DRAFT = "draft";
    public static final String ACTIVITIES_TYPE = "ActivitiesType";
    /**
     * Width-to-height ratio of 640/1000 = 0.64, also used to scale the picture on the sign-up
     * screen.
     */
    public static final float BDO_SCALE = 640f / 1000f;
    /**
     * Request code for the create screen; onActivityResult refreshes only for this code.
     */
    public static final int ACTIVITIES_REFRESH_CODE = 5001;
    private TextView title;
    private ImageView topLeft;
    private ImageView topRight;
    private UnderlinePageIndicator indicator;
    private String moduleId;

    private MyActivitiesFragment myActivitiesFragment;
    private MyActivitiesFragment2 joinFragment;
    private MyActivitiesFragment2 createFragment;
    private MyActivitiesFragment2 draftFragment;
    private ViewPager vpFragment;

    private TextView tvMyActivities, tvJoinActivities, tvCreateActivities, tvDraftActivities;
    /**
     * Labels in the same order as the pages, so index i in this list is the label for page i.
     */
    private List<TextView> textViews = null;
    /**
     * Index 0..3 of the selected page, shared by tab clicks and swipes.
     */
    private int currentItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdo_activities);
        moduleId = getIntent().getStringExtra("moduleId");
        iniView();
        // Runs after iniView because its callback changes topRight's visibility.
        getCreateAuth();
        setListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void iniView() {
        title = (TextView) findViewById(R.id.common_top_title);
        topLeft = (ImageView) findViewById(R.id.common_top_left);
        topRight = (ImageView) findViewById(R.id.common_top_right);
        topRight.setImageResource(R.drawable.icon_add);
        // Hidden by default; only a successful create-permission response shows it.
        topRight.setVisibility(View.GONE);
        indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);

        vpFragment = (ViewPager) findViewById(R.id.vp_fragment);
        tvMyActivities = (TextView) findViewById(R.id.tv_my_activities);
        tvJoinActivities = (TextView) findViewById(R.id.tv_my_join_activities);
        tvCreateActivities = (TextView) findViewById(R.id.tv_my_create_activities);
        tvDraftActivities = (TextView) findViewById(R.id.tv_my_draft_activities);
    }

    private void setListener() {
        title.setText(R.string.my_activities_title);

        topLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(BDOActivitiesActivity.this, BDOCreateActivitiesActivity
                        .class), ACTIVITIES_REFRESH_CODE);
            }
        });
    }

    private void initData() {
        // The order here must match the order pages are added below, since initTextColor colors
        // labels by page index.
        textViews = new ArrayList();
        textViews.add(tvMyActivities);
        textViews.add(tvJoinActivities);
        textViews.add(tvCreateActivities);
        textViews.add(tvDraftActivities);
        myActivitiesFragment = MyActivitiesFragment.newInstance(ACTIVITIES_MY);
        joinFragment = MyActivitiesFragment2.newInstance(ACTIVITIES_JOIN);
        createFragment = MyActivitiesFragment2.newInstance(ACTIVITIES_CREATE);
        draftFragment = MyActivitiesFragment2.newInstance(ACTIVITIES_DRAFT);
        List<Fragment> pages = new ArrayList<Fragment>();
        pages.add(myActivitiesFragment);
        pages.add(joinFragment);
        pages.add(createFragment);
        pages.add(draftFragment);

        FragmentPageAdapter pageAdapter = new FragmentPageAdapter(getSupportFragmentManager());
        pageAdapter.addAll(pages);
        // With only four pages, a limit of 4 keeps every page alive instead of destroying those
        // off screen.
        vpFragment.setOffscreenPageLimit(4);
        vpFragment.setAdapter(pageAdapter);
        vpFragment.setOnTouchListener(null);
        // Starts on page 0 and highlights its label before any page-change event fires.
        vpFragment.setCurrentItem(currentItem);
        initTextColor(currentItem);
        indicator.setViewPager(vpFragment);
        // Page changes reach VPOnPageChangeListener through the indicator, which is bound to the
        // pager on the line above.
        indicator.setOnPageChangeListener(new VPOnPageChangeListener());
    }

    /**
     * 获取创建权限
     */
    private void getCreateAuth() {
        HttpManager.getJsonWithToken(CommConstants.URL_ACTIVITY_HAS_CREATE_AUTH, new
                StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        BaseModel baseModel = JSON.parseObject(response, BaseModel.class);
                        // A not-ok result hides the button; a network error leaves it hidden as
                        // set in iniView.
                        if (baseModel.isOk()) {
                            topRight.setVisibility(View.VISIBLE);
                        } else {
                            topRight.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return for ACTIVITIES_REFRESH_CODE triggers a refresh, and then all
        // four lists reload, not just the created list.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITIES_REFRESH_CODE) {
                createFragment.refreshDate();
                draftFragment.refreshDate();
                myActivitiesFragment.refreshDate();
                joinFragment.refreshDate();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the clicked label's id to page 0..3; an unknown id leaves currentItem unchanged, so the
     * current page is simply selected again.
     */
    public void onTipClick(View view) {
        switch (view.getId()) {
            case R.id.tv_my_activities:
                currentItem = 0;
                break;
            case R.id.tv_my_join_activities:
                currentItem = 1;
                break;
            case R.id.tv_my_create_activities:
                currentItem = 2;
                break;
            case R.id.tv_my_draft_activities:
                currentItem = 3;
                break;
            default:
                break;
        }
        vpFragment.setCurrentItem(currentItem);
        initTextColor(currentItem);
    }

    /**
     * Highlights the label at pos with top_bg_color and gives every other label
     * activities_title_color, e.g. pos 2 highlights the created-activities label.
     */
    void initTextColor(int pos) {
        for (int i = 0; i < textViews.size(); i++) {
            textViews.get(i).setTextColor(getResources().getColor(i == pos ? R.color.top_bg_color
                    : R.color.activities_title_color));
        }
    }

    class VPOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Keeps currentItem in step after a swipe so a later tab click or recolor starts from
            // the shown page.
            currentItem = position;
            vpFragment.setCurrentItem(currentItem);
            initTextColor(currentItem);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }
}
