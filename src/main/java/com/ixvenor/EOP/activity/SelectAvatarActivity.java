/*
 * Lets the user choose between two avatar images passed in by the launching screen and saves that
 * choice on the server. initView reads both image paths from the intent, turns relative paths into
 * full URLs and loads them into the two image views. Tapping a row marks it and records the choice
 * in currentAvatar. The confirm button sends the choice, stores the returned avatar locally and
 * closes with RESULT_OK on success.
 */
package com.ixvenor.EOP.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.ToastUtils;

import okhttp3.Call;

import org.json.JSONException;

public class SelectAvatarActivity extends Activity {

    private String defaultAvatar, hrAvatar;
    private ImageView iv_app, iv_select_app, iv_select_hr, iv_hr;
    /**
     * Starts at the int default 0, so confirming without tapping either row sends "default".
     */
    private int currentAvatar;//0:使用统一展示头像，1：使用HR头像

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_avatar);
        initView();
    }

    private void initView(){
        iv_app = (ImageView) findViewById(R.id.iv_app);
        iv_select_app = (ImageView) findViewById(R.id.iv_select_app);
        iv_select_hr = (ImageView) findViewById(R.id.iv_select_hr);
        iv_hr = (ImageView) findViewById(R.id.iv_hr);
        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseAvatar();
            }
        });
        // Both extras are required here, since startsWith is called on each without a null check.
        defaultAvatar = getIntent().getStringExtra("defaultAvatar");
        hrAvatar = getIntent().getStringExtra("hrAvatar");
        // Any value not starting with "http" is treated as a server-relative path and gets
        // CommConstants.URL_DOWN put in front of it.
        if (!(defaultAvatar.startsWith("http"))){
            defaultAvatar = CommConstants.URL_DOWN + defaultAvatar;
        }
        if (!(hrAvatar.startsWith("http"))){
            hrAvatar = CommConstants.URL_DOWN + hrAvatar;
        }
        MFImageHelper.setImageView(defaultAvatar,iv_app,R.drawable.avatar_male);
        MFImageHelper.setImageView(hrAvatar,iv_hr,R.drawable.avatar_male);
    }

    /**
     * Only the two row ids change state; a view with any other id leaves the selection marks and
     * currentAvatar as they were.
     */
    public void selectAvatar(View view){
        switch (view.getId()){
            case R.id.rl_app:
                iv_select_app.setVisibility(View.VISIBLE);
                iv_select_hr.setVisibility(View.GONE);
                currentAvatar = 0;
                break;
            case R.id.rl_hr:
                iv_select_app.setVisibility(View.GONE);
                iv_select_hr.setVisibility(View.VISIBLE);
                currentAvatar = 1;
                break;
        }
    }

    private void chooseAvatar(){
        // The loading dialog stays up until either callback below dismisses it.
        DialogUtils.getInstants().showLoadingDialog(this, "", false);
        String avatarType = "default";
        if (currentAvatar == 1){
            avatarType = "hr";
        }
        // The URL template is filled with the stored user id and the type string, in that order.
        HttpManager.postWithToken(String.format
                        (CommConstants.URL_CHOOSE_AVATARN, MFSPHelper.getString("userId"), avatarType),
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error the screen stays open and unchanged, so the user can
                        // confirm again.
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        DialogUtils.getInstants().dismiss();
                        BaseModel baseModel = JSON.parseObject(response, BaseModel.class);
                        if (baseModel.isOk()) {
                            // The new avatar value from the response replaces the stored "avatar"
                            // preference before the caller is told of success.
                            MFSPHelper.setString("avatar",baseModel.getObjValue().toString());
                            setResult(RESULT_OK);
                            finish();
                        }else {
                            ToastUtils.showToast(SelectAvatarActivity.this, baseModel.getValue());
                        }
                    }
                }
        );
    }
}
