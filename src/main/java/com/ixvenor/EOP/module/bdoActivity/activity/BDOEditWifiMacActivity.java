/*
 * Edits the Wi-Fi MAC addresses of one activity, stored as a single semicolon-separated string.
 * Each address is an inflated row in llMac holding an EditText and a delete button; setDate builds
 * rows from the activity's current string or three blank rows, and the top-right add button
 * appends blank rows. Committing checks every non-empty row, joins the rows with ";" and sends the
 * string with the activity id to the server, and on success returns it as the "macAddress" result
 * before finishing. initView must run before setDate because setDate adds rows to llMac and
 * creates the mInflater that addMacAddress uses later.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.utils.ActivityUtils;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;

import okhttp3.Call;

import org.json.JSONException;

/**
 * 编辑活动
 */
public class BDOEditWifiMacActivity extends BaseActivity {

    private TextView tvCommitTopRight, tvAddTopRight;
    private LinearLayout llMac;
    private BDOActivityMo bdoActivityMo;
    /**
     * Assigned in setDate; addMacAddress uses it, so rows can only be added after setDate.
     */
    protected LayoutInflater mInflater;
    /**
     * Holds the loaded string, then the joined string built at commit, which is both sent and
     * returned as the result.
     */
    private String macAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdo_edit_wifi_mac);
        initView();
        setDate();
        setListener();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.common_top_title);
        title.setText(R.string.my_activity_detail_edit);

        tvCommitTopRight = (TextView) findViewById(R.id.common_top_img_right);
        tvCommitTopRight.setText(R.string.commit);

        tvAddTopRight = (TextView) findViewById(R.id.common_top_tv_right);
        tvAddTopRight.setVisibility(View.VISIBLE);
        tvAddTopRight.setText(R.string.my_activity_add);
        tvAddTopRight.setTextColor(getResources().getColor(R.color.white));

        ImageView ivBack = (ImageView) findViewById(R.id.common_top_img_left);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        llMac = (LinearLayout) findViewById(R.id.ll_mac);

    }

    private void setDate() {
        mInflater = LayoutInflater.from(context);
        bdoActivityMo = (BDOActivityMo) getIntent().getSerializableExtra("bdoActivityMo");
        // Expects the "bdoActivityMo" extra to be present.
        macAddress = bdoActivityMo.getMacAddress();
        if(!TextUtils.isEmpty(macAddress)){
            // E.g. "AA:BB:CC:DD:EE:FF;11:22:33:44:55:66" gives two rows filled with those values.
            String[] macAddresses = macAddress.split(";");
            for(String mac:macAddresses){
                // Inflated with llMac as parent but not attached, so it gets llMac's layout params
                // and is added by addView below.
                final View view = mInflater.inflate(R.layout.layout_add_mac_address,
                        llMac, false);
                EditText editText = (EditText)view.findViewById(R.id.et_activity_mac);
                editText.setText(mac);
                TextView tvDel = (TextView)view.findViewById(R.id.tv_mac_del);
                tvDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The final row view is captured so each delete button removes exactly its
                        // own row.
                        llMac.removeView(view);
                    }
                });
                llMac.addView(view);

            }
        }else{
            // With no saved addresses the screen starts with three empty rows.
            for(int i = 0;i<3;i++){
                addMacAddress();
            }
        }
    }

    private void setListener() {
        tvAddTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMacAddress();
            }
        });
        tvCommitTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_mac_address();
            }
        });
    }

    private void addMacAddress(){
        final View view = mInflater.inflate(R.layout.layout_add_mac_address,
                llMac, false);
        TextView tvDel = (TextView)view.findViewById(R.id.tv_mac_del);
        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMac.removeView(view);
            }
        });
        llMac.addView(view);
    }


    /**
     * 修改mac地址
     */
    public void update_mac_address() {
        StringBuilder mac = new StringBuilder();
        // Reads the rows top to bottom, so the joined string keeps the on-screen order.
        for (int i = 0; i < llMac.getChildCount(); i++) {
            View view = llMac.getChildAt(i);
            EditText editText = (EditText)view.findViewById(R.id.et_activity_mac);
            String childMac = editText.getText().toString();
            // Empty rows are skipped; the first non-empty invalid value stops the whole commit
            // with a toast and nothing is sent.
            if(!TextUtils.isEmpty(childMac)){
                if(!ActivityUtils.isValidMacAddress(childMac)){
                    ToastUtils.showToast(context,getString(R.string.my_activity_error_mac));
                    return;
                }
                mac.append(childMac).append(";");
            }
        }
        // E.g. rows "A", "", "B" build "A;B;", and removing the last character gives "A;B"; if
        // every row is empty a toast is shown and macAddress keeps its previous value.
        if(!TextUtils.isEmpty(mac)){//删除最后一个分号
            macAddress =  mac.delete(mac.length()-1,mac.length()).toString();
        }else{
            ToastUtils.showToast(context,getString(R.string.my_activity_empty_mac));
            return;
        }
        OkHttpUtils
                .getWithToken().url(CommConstants.UPDATE_MAC_ADDRESS).
                addParams("activityId", bdoActivityMo.getId()).addParams
                ("macAddress", macAddress).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                        // The error message is parsed as JSON; a "message" field is shown as is, a
                        // missing field shows nothing, and any exception while parsing shows the
                        // generic update-failed toast.
                        String message = e.getMessage();
                        try {
                            JSONObject jsonObject = JSON.parseObject(message);
                            if (jsonObject.getString("message") != null) {
                                ToastUtils.showToast(context, jsonObject.getString("message"));
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            ToastUtils.showToast(context, getString(R.string
                                    .my_activity_update_failed));
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        DialogUtils.getInstants().dismiss();
                        BaseModel baseModel = JSONObject.parseObject(response, BaseModel.class);
                        if (baseModel != null) {
                            // On success the joined string goes back to the caller as the
                            // "macAddress" extra; a not-ok reply shows the server's value text,
                            // and a null model shows nothing.
                            if (baseModel.isOk()) {
                                ToastUtils.showToast(context, getString(R.string
                                        .save_succeed));
                                Intent intent = new Intent();
                                intent.putExtra("macAddress",macAddress);
                                setResult(RESULT_OK,intent);
                                finish();
                            } else {
                                ToastUtils.showToast(context, baseModel.getValue());
                            }
                        }
                    }
                });
    }


}
