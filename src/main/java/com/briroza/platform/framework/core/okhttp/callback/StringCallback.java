/*
 * Turns an HTTP response into its body text, but first checks whether the body parses as a
 * token-error object; if so it broadcasts a re-login intent, sends a logout request for the stored
 * user and returns an empty string instead of the body.
 */
package com.briroza.platform.framework.core.okhttp.callback;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.TokenBean;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.helper.MFSPHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;

public abstract class StringCallback extends Callback<String>
{
    @Override
    public String parseNetworkResponse(Response response) throws IOException
    {
    	// The body can be read only once, so it is kept in responseStr for both the token check
    	// and the return value.
    	String responseStr = response.body().string();
		Log.e("StringCallback", "responseStr:"+responseStr);
    	try {
    		TokenBean tokenBean = JSON.parseObject(responseStr, TokenBean.class);
			// A token error needs a non-null message and a type equal to "0"; a type of "1" or a
			// missing message falls through and the body is returned.
			if (tokenBean != null&&tokenBean.getMessage()!=null
					&&tokenBean.getType()!=null&&"0".equalsIgnoreCase(tokenBean.getType())) {
				Log.e("StringCallback", "token error:"+responseStr);

				//token过期重新登录
				Intent i = new Intent("simple.login.receive");
				i.putExtra("body", tokenBean.getMessage());
				i.putExtra("type","500");
				// Only receivers holding the named permission get this broadcast.
				BaseApplication.getInstance().sendOrderedBroadcast(i,"com.android.permission.RECV_OFFLine");
				logoutWithUserId();
				return "";
			}
		}catch (Exception e){
			e.printStackTrace();
		}
    	
        return responseStr;
    }

	private void logoutWithUserId() {
		String userId = MFSPHelper.getString("userId");
		OkHttpUtils.get().url(CommConstants.URL_STUDIO + "logout?userId=" + userId).build().execute(new Callback() {
			@Override
			public void onResponse(Object response) throws JSONException {
			}

			@Override
			public Object parseNetworkResponse(Response response) throws Exception {
				Log.d("logout", "onResponse: " + response);

				return null;
			}

			@Override
			public void onError(Call call, Exception e) {
				e.printStackTrace();
			}
		});
	}
}
