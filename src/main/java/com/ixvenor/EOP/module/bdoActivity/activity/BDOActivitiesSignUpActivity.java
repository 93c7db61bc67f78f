/*
 * Shows one activity's picture and the users registered for it, using a BDOActivityMo passed as
 * the "bdoActivityMo" intent extra. initView scales the picture to the 0.64 ratio of the activity
 * list; initDate then loads the picture and either shows the empty tip when the registration count
 * is zero or less, or calls getJoinUser. getJoinUser shows a loading dialog, requests the joined
 * users for the activity's id, appends them to signUpList and sets the list adapter.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.common.module.user.entities.Winners;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.framework.widget.ScaleImageView;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.adapter.BDOActivitySignUpListAdapter;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONException;

/**
 * 报名列表
 */

public class BDOActivitiesSignUpActivity extends BaseActivity {

    private BDOActivityMo bdoActivityMo;
    /**
     * Filled only from a successful joined-user response.
     */
    private ArrayList<Winners> signUpList = new ArrayList<>();
    private ListView lvSignUp;
    private ScaleImageView ivPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_sign_up);
        initView();
        initDate();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.common_top_title);
        ImageView ivBack = (ImageView) findViewById(R.id.common_top_left);
        tvTitle.setText(R.string.my_activities_people);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lvSignUp = (ListView) findViewById(R.id.lv_sign_up);
        ivPic = (ScaleImageView) findViewById(R.id.iv_join_pic);
        // Uses the same 640/1000 ratio as the activity list.
        ivPic.setScale(BDOActivitiesActivity.BDO_SCALE);
    }

    private void initDate() {
        bdoActivityMo = (BDOActivityMo) getIntent().getSerializableExtra("bdoActivityMo");
        // Without the extra nothing is loaded: the picture and list stay empty and no tip is
        // shown.
        if (bdoActivityMo != null) {
            if (!TextUtils.isEmpty(bdoActivityMo.getPicture())) {
                // Values starting with "http" are used as full URLs; anything else is treated as a
                // path and prefixed with URL_DOWN, and an empty value shows the placeholder.
                if (bdoActivityMo.getPicture().startsWith("http")) {
                    MFImageHelper.setImageView(bdoActivityMo.getPicture(), ivPic, R.drawable
                            .icon_bdo_activity_avatar);
                } else {
                    MFImageHelper.setImageView(CommConstants.URL_DOWN + bdoActivityMo
                            .getPicture(), ivPic, R.drawable.icon_bdo_activity_avatar);
                }
            } else {
                ivPic.setImageResource(R.drawable.icon_bdo_activity_avatar);
            }
            // A count of 0 or less shows the empty tip and skips the network request.
            if (Integer.valueOf(bdoActivityMo.getRegisterUserCount()) <= 0) {
                findViewById(R.id.tv_tip).setVisibility(View.VISIBLE);
            } else {
                getJoinUser();
            }
        }

    }

    private void getJoinUser() {
        // The dialog is dismissed in both callbacks, so it closes on success, failure or a not-ok
        // reply.
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading),
                true);
        OkHttpUtils.getWithToken().url(CommConstants.URL_ACTIVITY_JOINED_USER)
                .addParams("activityId", bdoActivityMo.getId()).build
                ().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                DialogUtils.getInstants().dismiss();
                ToastUtils.showToast(context, getString(R.string.net_error_tip));
            }

            @Override
            public void onResponse(String response) throws JSONException {
                BaseModel baseModel = JSON.parseObject(response, BaseModel.class);
                // A null or not-ok reply leaves the list empty but still reaches the dismiss
                // below.
                if (baseModel != null && baseModel.isOk()) {
                    signUpList.addAll(Winners.arrayWinnersFromData(baseModel.getObjValue()
                            .toString()));
                    // A new adapter is set over the filled list instead of updating an existing
                    // one.
                    lvSignUp.setAdapter(new BDOActivitySignUpListAdapter(context, signUpList));
                }
                DialogUtils.getInstants().dismiss();
            }
        });
    }

}
