/*
 * Checks a drawn gesture against the stored gesture code in one of three modes taken from the
 * "type" extra: verify (unlock), modify (check the old code, then open the editor) and close
 * (check, then clear the gesture flags). onCreate reads the extras and sets view visibility per
 * mode. onResume restarts the app if it is not marked running, may start another instance in
 * verify mode, and then rebuilds the gesture pad whose callbacks handle success and failure.
 * Success sets the shared CommConstants.isGestureOK flag, which onResume of later instances reads
 * before starting a verify screen. Failures count down attempts, and both exhausted attempts and
 * the forget link lead to a dialog that clears the gesture flags and opens SMS verification.
 */
package com.ixvenor.EOP.module.gesture;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.Obj2JsonUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.view.CusDialog;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.workbench.activity.SmsVerificationActivity;
import com.ixvenor.EOP.view.gesture.GestureContentView;
import com.ixvenor.EOP.view.gesture.GestureDrawline;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;

public class GestureVerifyActivity extends BaseActivity implements
		View.OnClickListener {
	private FrameLayout mGestureContainer;
	private GestureContentView mGestureContentView;
	CusDialog dialogUtil;
	private TextView mTextForget, mTextModify, mTextLogo, mTextSmallLogo;
	private TextView mTextTip;
	/**
	 * Mode from the launching intent. It must be non-null because setUpViews and the gesture
	 * callbacks call equals on it. A value other than the three constants leaves the layout's
	 * default visibility, and the success callback treats it like verify.
	 */
	String type;
	public static String GestureTypeModify = "modify";
	public static String GestureTypeVerify = "verify";
	public static String GestureTypeClose = "close";
	// 用户设置当前操作：修改、验证（解锁）、关闭
	private LinearLayout gestureOptionLayout;
	private RelativeLayout topLayout;
	private ImageView back;
	private TextView title;
	private TextView topRight;
	/**
	 * Remaining wrong attempts outside close mode; each shown failure decrements it, and once it
	 * is 0 the next failure opens the invalid-gesture dialog instead. Starting at 3, the fourth
	 * wrong gesture shows the dialog, and since nothing here resets it, every later failure shows
	 * the dialog again.
	 */
	int count = 3;
	/**
	 * True when another gesture screen opened this one; it stops onResume from starting yet
	 * another verify screen.
	 */
	boolean isShow = false;
	
	/**
	 * Launcher's simple class name from the "from" extra. It may be null, which the success
	 * callback tolerates because MainActivity's name is the receiver of equals.
	 */
	private String From="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_verify);
		type = getIntent().getStringExtra("type");
		isShow = getIntent().getBooleanExtra("isShow", false);
		 From=getIntent().getStringExtra("from");
		setUpViews();
		setUpListeners();
	}

	private void setUpViews() {
		topLayout = (RelativeLayout) findViewById(R.id.common_top_layout);
		back = (ImageView) findViewById(R.id.common_top_img_left);
		title = (TextView) findViewById(R.id.common_top_title);
		topRight = (TextView) findViewById(R.id.common_top_img_right);
		mTextLogo = (TextView) findViewById(R.id.gesture_tip_logo);
		mTextSmallLogo = (TextView) findViewById(R.id.gesture_tip_small_logo);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		gestureOptionLayout = (LinearLayout) findViewById(R.id.text_gesture_option_layout);
		mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
		mTextModify = (TextView) findViewById(R.id.text_modify_gesture);
		topRight.setVisibility(View.GONE);

		// Modify and close both ask for the old gesture with the title bar shown and the links
		// hidden; verify hides the title bar and shows the forget/modify links instead.
		if (type.equals(GestureTypeModify)) {
			title.setText(getString(R.string.modify_gesture_code));
			topLayout.setVisibility(View.VISIBLE);
			mTextTip.setVisibility(View.VISIBLE);
			mTextTip.setText(getString(R.string.setup_input_old_gesture_code));
			gestureOptionLayout.setVisibility(View.GONE);
			mTextLogo.setVisibility(View.GONE);
			mTextSmallLogo.setVisibility(View.INVISIBLE);
		} else if (type.equals(GestureTypeVerify)) {
			topLayout.setVisibility(View.INVISIBLE);
			mTextTip.setVisibility(View.VISIBLE);
			gestureOptionLayout.setVisibility(View.VISIBLE);
		} else if (type.equals(GestureTypeClose)) {
			title.setText(getString(R.string.verify_gesture_code));
			topLayout.setVisibility(View.VISIBLE);
			mTextTip.setVisibility(View.VISIBLE);
			mTextTip.setText(getString(R.string.setup_input_old_gesture_code));
			gestureOptionLayout.setVisibility(View.GONE);
			mTextLogo.setVisibility(View.GONE);
			mTextSmallLogo.setVisibility(View.INVISIBLE);
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the process is not marked running, the app is restarted and this instance returns
		// before building its gesture pad.
		if (!CommConstants.IS_RUNNING) {
			EOPApplication.restartApp(getApplicationContext());
			return;
		} else {
			try {
				NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Clears all notifications this app has posted each time the screen is shown.
				notiManager.cancelAll();

				String GestureCode = UserSPHelper
						.getString("GestureCode");
				long time = MFSPHelper.getLong("currentTime");

				// Starting a verify screen needs all four conditions: a stored gesture code, more
				// than 5000 ms since the saved "currentTime", no gesture verified yet, and this
				// instance being neither verify mode nor opened with isShow. For example, a
				// close-mode screen started without isShow, resumed 10 s after currentTime with
				// isGestureOK false, puts a verify screen on top.
				if (StringUtils.notEmpty(GestureCode)) {
					//时间判断是为了忽略首页链接跳转到本界面，触发此方法
					if (System.currentTimeMillis() - time > 5 * 1000) {
						//是否已经有手势认证成功，防止跳转到手势验证后，启动应用时，再次调此方法导致递归
						if (!CommConstants.isGestureOK) {
							//不是验证操作上本身，手势挂起，验证手势
							if (!GestureTypeVerify.equals(type) && !isShow) {
								// The new instance carries isShow=true, so its own onResume skips
								// this block.
								startActivity(new Intent(this,
										GestureVerifyActivity.class).putExtra(
										"type", GestureTypeVerify).putExtra(
										"isShow", true));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Removing old children first keeps repeated onResume calls from stacking several gesture
		// pads in the container.
		mGestureContainer.removeAllViews();
		String GestureCode = UserSPHelper
				.getString("GestureCode");
		// 创建一个手势选择界面,设置手势校验模式
		mGestureContentView = new GestureContentView(this, true, GestureCode,
				new GestureDrawline.GestureCallBack() {

					@Override
					public void checkedSuccess() {
						mGestureContentView.clearDrawlineState(0L);
						// 设置状态
						CommConstants.isGestureOK = true;

						// 如果是当前的设置操作，跳转到 "手势修改"；
						// 因为没有历史操作的缘故，所以其他跳转到当前首页并根据设置状态向用户提示
						finish();

						// finish() has already been called above, but this method still runs to
						// the end, so the follow-up screen or flag change below still happens.
						if (type.equals(GestureTypeModify)) {
							startActivity(new Intent(
									GestureVerifyActivity.this,
									GestureEditActivity.class));

							// 关闭当前手势密码
						} else if (type.equals(GestureTypeClose)) {
							// Close mode undoes the success flag just set and writes "0" to both
							// gesture preferences, the same two writes the dialog's confirm button
							// makes.
							CommConstants.isGestureOK = false;
							UserSPHelper.setString(
									"gestureFlag", "0");
							UserSPHelper.setString(
									"skipGesture", "0");
						} else {
							//如果是从主界面跳转过来的，延迟关闭自己本身，而不是返回主界面
							if(MainActivity.class.getSimpleName().equals(From)){
								finishActivity();
							}else{
								EOPApplication.popOneActivity(context,MainActivity.class);
							}
						}
					}

					@Override
					public void checkedFail() {
						
						// Close mode shows a plain error and leaves count untouched, so attempts
						// there are unlimited.
						if (type.equals(GestureTypeClose)) {
							mGestureContentView.clearDrawlineState(1300L);
							mTextTip.setVisibility(View.VISIBLE);
							mTextTip.setTextColor(getResources().getColor(
									R.color.gesture_line_error));
							mTextTip.setText(getString(R.string.gesture_error));
							Animation shake = AnimationUtils.loadAnimation(
									GestureVerifyActivity.this, R.anim.shake);
							mTextTip.startAnimation(shake);
						} else {
							// With count at 0 the dialog is shown with type "1", which selects the
							// simple dialog layout.
							if (count == 0) {
								showDialog(
										getString(R.string.gesture_code_invalid),
										"1");

							} else {
								mGestureContentView.clearDrawlineState(1300L);
								mTextTip.setVisibility(View.VISIBLE);
								mTextTip.setTextColor(getResources().getColor(
										R.color.gesture_line_error));
								// The tip shows count before it is decremented, so successive
								// messages show 3, 2, then 1.
								mTextTip.setText(getString(
										R.string.gesture_error_count, count));
								Animation shake = AnimationUtils.loadAnimation(
										GestureVerifyActivity.this, R.anim.shake);
								mTextTip.startAnimation(shake);
								count--;
							}
						}
					}

					@Override
					public void onGestureCodeInput(String inputCode) {

					}
				});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setUpListeners() {
		mTextForget.setOnClickListener(this);
		mTextModify.setOnClickListener(this);
	}

	/**
	 * 保留首位数字和末尾数字，隐藏中间4位数字
	 */
	private String getProtectedMobile(String mobile) {
		if (TextUtils.isEmpty(mobile) || mobile.length() < 11) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(mobile.subSequence(0, 3));
		sb.append("****");
		sb.append(mobile.subSequence(7, 11));

		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_forget_gesture:
			// 忘记手势密码
			showDialog(getString(R.string.forget_gesture_code_invalid), "2");
			break;
		// Opens a fresh instance in modify mode with isShow set, so that instance's onResume does
		// not add a verify screen.
		case R.id.text_modify_gesture:
			// 修改手势密码
			startActivity(new Intent(GestureVerifyActivity.this,
					GestureVerifyActivity.class)
					.putExtra("type", GestureTypeModify).putExtra("isShow",
							true));
			break;

		default:
			break;
		}
	}

	/**
	 * The type parameter shadows the field: "2" (the forget link) selects the web dialog, any
	 * other value the simple one. Confirming writes "0" to gestureFlag and skipGesture and opens
	 * SmsVerificationActivity with the logged-in user's phone from CommConstants.loginConfig as
	 * the "phone" extra; cancelling only dismisses.
	 */
	public void showDialog(String title, String  type) {
		dialogUtil = new CusDialog(this);
		dialogUtil.showCustomDialog();
		if ("2".equals(type)) {
			dialogUtil.setWebDialog(title);
		} else {
			dialogUtil.setSimpleDialog(title);
		}
		dialogUtil.setCancleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogUtil.dismiss();// 关闭dialog
			}
		});
		dialogUtil.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserSPHelper.setString("gestureFlag", "0");
				UserSPHelper.setString("skipGesture", "0");
				UserInfo userInfo = CommConstants.loginConfig.getmUserInfo();
				Intent intent = new Intent(GestureVerifyActivity.this, SmsVerificationActivity.class);
				intent.putExtra("phone", userInfo.getMphone());
				startActivity(intent);
				dialogUtil.dismiss();// 关闭dialog
			}
		});
	}
	
	/**
	 * 重新登录一遍
	 */
	private void loginSuccess(){
		progressDialogUtil.showLoadingDialog(this,getString(R.string.loading), false);
		
		Map<String, String> maps=new HashMap<String, String>();
		maps.put("username", MFSPHelper.getString("empAdname"));
		maps.put("password", MFSPHelper.getString("password"));
		maps.put("deviceType", "2");
		maps.put("device", MFHelper.getDeviceId(this));
		HttpManager.postJsonWithToken(CommConstants.URL_SUSSESS_LOGIN,
				Obj2JsonUtils.map2json(maps), new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
						e.printStackTrace();
						progressDialogUtil.dismiss();
					}

					@Override
					public void onResponse(String response) throws JSONException {
						progressDialogUtil.dismiss();
						BaseModel baseModel = JSON.parseObject(response,
								BaseModel.class);
						if (baseModel.isOk()) {
							EOPApplication.popOneActivity(context,MainActivity.class);
						}
					}
				});
	}

	
	/**
	 * Posts finish() to a Handler on the calling thread to run after 1000 ms, so the activity
	 * stays up until then.
	 */
	private void finishActivity() {
		new Handler().postDelayed(new Runnable() {  
		    public void run() {  
		    	 finish();
		    }  
		}, 1000);
	}
}
