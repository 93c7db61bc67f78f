/*
 * Loads company branding into global constants at startup and tells a Handler when the start may
 * continue. The request starts in the constructor, so creating the object is enough; run() does
 * nothing. On a network error MSG_CONTINUE is sent at once, and on any reply it is sent one second
 * later. An ok reply copies the product name, company name and logo from objValue into
 * CommConstants.
 */
package com.ixvenor.EOP.base;

import android.content.Context;
import android.os.Handler;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.StringUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import static com.ixvenor.EOP.activity.BaseActivity.MSG_CONTINUE;

public class CompanyInfoable implements Runnable {

    private Handler handler;
    public CompanyInfoable(Context con,Handler handler){
        this.handler = handler;
        HttpManager.getJson(CommConstants.URL_EOP_COMPANY, new StringCallback() {
            @Override
            public void onError(Call call,Exception e) {
               CompanyInfoable.this.handler.sendEmptyMessage(MSG_CONTINUE);
            }

            @Override
            public void onResponse(String response) throws JSONException {
                // Sent first, so an empty or incomplete reply still lets the start go on.
                CompanyInfoable.this.handler.sendEmptyMessageDelayed(MSG_CONTINUE, 1000);
                if(StringUtils.notEmpty(response)){
                    JSONObject jsonObject = new JSONObject(response);

                    // A reply that is not JSON, or that lacks ok, objValue or any of the three
                    // fields, throws JSONException after MSG_CONTINUE is already queued; fields
                    // set before the failure keep their new values.
                    if (jsonObject.getBoolean("ok")) {
                        JSONObject companyinfo = jsonObject.getJSONObject("objValue");
                        CommConstants.productName = companyinfo.getString("productName");
                        CommConstants.companyName = companyinfo.getString("name");
                        CommConstants.companyLogo = companyinfo.getString("companyLogo");
                    }
                }


            }
        });
    }

    @Override
    public void run() {
    }
}
