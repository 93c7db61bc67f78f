/*
 * Lets the user change their password. The old entry is checked against the password stored in
 * MFSPHelper, the new entry must equal the confirmation and match a strength pattern, and then the
 * encrypted old and new passwords are posted to the update URL. The network callbacks pass
 * outcomes as message codes to a Handler, which dismisses the progress dialog and shows a toast;
 * on success it also stores the new password locally and leaves the screen. Eye icons switch each
 * field between hidden and visible input.
 */
package com.ixvenor.EOP.module.mine.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DES3Utils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RePasswordActivity extends BaseActivity {
	private EditText oldPassword, newPassword, confirmPassword;
	private ImageView iv_old_password_eye, iv_new_password_eye, iv_confirm_password_eye;
	/**
	 * Requires at least 8 characters from letters, digits and non-word characters or underscore.
	 * Each lookahead rejects strings drawn only from one pair of the four groups (upper, lower,
	 * digit, symbol), so at least three groups must appear. For example "Passw0rd" passes (upper,
	 * lower, digit), while "passw0rd" fails as lower plus digit only.
	 */
	Pattern pattern = Pattern.compile("^(?![a-zA-Z]+$)(?![A-Z0-9]+$)(?![A-Z\\W_]+$)(?![a-z0-9]+$)(?![a-z\\W_]+$)(?![0-9\\W_]+$)[a-zA-Z0-9\\W_]{8,}$");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repassword);
		initView();
	}
	
	private void initView() {
		TextView title = (TextView) findViewById(R.id.common_top_title);
		title.setText(getString(R.string.user_setting_info_password));
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);
		
		ImageView comenLeft = (ImageView) findViewById(R.id.common_top_left);
		comenLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button btConfirm = (Button) findViewById(R.id.bt_confirm);
		btConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrHide(oldPassword);
				
				String oldPwd = oldPassword.getText().toString();
				String newPwd = newPassword.getText().toString();
				String confirmPwd = confirmPassword.getText().toString();
				// Checks run in order: empty old entry, old entry against the stored password,
				// empty new entry, new equal to confirm, then the pattern. The first failing check
				// shows its toast and nothing is sent. For example, a matching old entry with new
				// and confirm both "Passw0rd" reaches updateUserPassword.
				String password = MFSPHelper.getString("password");

				if (StringUtils.empty(oldPwd)) {
					ToastUtils.showToast(context, getString(R.string.user_info_old_password));
				} else if ( oldPwd.equals(password)) {
					if(StringUtils.empty(newPwd)){
						ToastUtils.showToast(context, getString(R.string.user_info_new_password));
					}else if (newPwd.equals(confirmPwd)) {
						Matcher m = pattern.matcher(newPwd);
						if (m.matches()) {   
							updateUserPassword(oldPwd, newPwd);
						}else{
							EOPApplication.showToast(context, getString(R.string.password_rule_fail));
						}
					}else{
						EOPApplication.showToast(context, getString(R.string.password_different));
					}
				} else {
					EOPApplication.showToast(context, getString(R.string.password_error));
				}

			}
		});
		
		
		
		//旧密码 小眼睛图标
		iv_old_password_eye = (ImageView) findViewById(R.id.iv_old_password_eye);
		iv_old_password_eye.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden means exactly TEXT class plus PASSWORD variation. Any other type,
				// including the visible-password variation set here, counts as shown, so a tap
				// switches it back to hidden.
				if(oldPassword.getInputType()==(InputType.TYPE_CLASS_TEXT
						|InputType.TYPE_TEXT_VARIATION_PASSWORD)){
					iv_old_password_eye.setImageResource(R.drawable.login_open_eye);
					oldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					iv_old_password_eye.setImageResource(R.drawable.login_close_eye);
					oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
		                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		//新密码小眼睛图标
		iv_new_password_eye = (ImageView) findViewById(R.id.iv_new_password_eye);
		// Same toggle as the old-password eye, applied to the new-password field and its icon.
		iv_new_password_eye.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(newPassword.getInputType()==(InputType.TYPE_CLASS_TEXT
						|InputType.TYPE_TEXT_VARIATION_PASSWORD)){
					iv_new_password_eye.setImageResource(R.drawable.login_open_eye);
					newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					iv_new_password_eye.setImageResource(R.drawable.login_close_eye);
					newPassword.setInputType(InputType.TYPE_CLASS_TEXT
		                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		//确认密码小眼睛图标
		iv_confirm_password_eye = (ImageView) findViewById(R.id.iv_confirm_password_eye);
		// Same toggle again, for the confirmation field and its icon.
		iv_confirm_password_eye.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(confirmPassword.getInputType()==(InputType.TYPE_CLASS_TEXT
						|InputType.TYPE_TEXT_VARIATION_PASSWORD)){
					iv_confirm_password_eye.setImageResource(R.drawable.login_open_eye);
					confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					iv_confirm_password_eye.setImageResource(R.drawable.login_close_eye);
					confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT
		                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

	}

	/**
	 * 修改用户密码
	 * 
	 * oldPwd：原始密码
	 * newPwd：新密码
	 * 
	 */
	public void updateUserPassword(String oldPwd, String newPwd) {
		String old_password="";
		String new_password="";
		try {
			// Both passwords go through DES3Utils.encryptDES before being placed into the URL.
			old_password=DES3Utils.encryptDES(oldPwd);
			new_password=DES3Utils.encryptDES(newPwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The URL_UPDATE_PASSWORD template is filled in order with the stored userId, then the
		// encrypted old password, then the encrypted new password.
		String update_password_url=String.format(CommConstants.URL_UPDATE_PASSWORD,
				MFSPHelper.getString("userId"),old_password,new_password);
		OkHttpUtils.postWithToken()
		.url(update_password_url)
		.build()
		.execute(new StringCallback() {

			@Override
			public void onError(Call call, Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}

			@Override
			public void onResponse(String json) throws JSONException {
				JSONObject object = new JSONObject(json);
				// An ok of true goes to the handler as message 1. Otherwise the server's "value"
				// text is shown directly, and if reading it throws, the generic failure message 2
				// is sent.
				if (object.getBoolean("ok")) {
					handler.sendEmptyMessage(1);
				} else {
					try {
						progressDialogUtil.dismiss();
						EOPApplication.showToast(context, object.getString("value"));
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}
			}
		});

	}

	/**
	 * Message 1 saves the new field's text as the stored password, so later old-password checks
	 * compare against it, and then goes back. Message 2 only dismisses the progress dialog and
	 * shows the failure toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// 修改密码成功
			case 1:
				progressDialogUtil.dismiss();
				EOPApplication.showToast(context, getString(R.string.password_modify_success));
				MFSPHelper.setString("password", newPassword.getText().toString());
				onBackPressed();
				break;
			// 修改密码失败
			case 2:
				progressDialogUtil.dismiss();
				EOPApplication.showToast(context, getString(R.string.password_modify_error));
				break;
			}

		};

	};
}
