/*
 * Shows one activity's details and lets the current user sign up, withdraw, sign in, or, as its
 * creator, cancel, delete or edit it. The activity record comes either from the "bdoActivityMo"
 * intent extra or, failing that, from the "id" extra, and getSignStatus always refetches it
 * together with the user's canJoin, canUnJoin and canSignIn flags, then re-renders through
 * setButton, setDate and setListener. Sign-in takes one of three paths by sign-in type: "M"
 * compares the device Wi-Fi MAC with the stored one, "N" asks for permissions and then a location
 * fix before calling the server, and any other type opens the scan screen. The shared isLoading
 * flag blocks overlapping requests; it is set before each request and cleared on every way that
 * request ends. Successful changes set RESULT_OK for the screen that opened this one.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.builder.GetBuilder;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.ActivityUtils;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.LogUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.framework.view.CusDialog;
import com.briroza.platform.framework.view.viewpager.ImageViewPagerActivity;
import com.briroza.platform.framework.widget.ScaleImageView;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.ixvenor.EOP.module.bdoActivity.model.ExtraField;
import com.ixvenor.EOP.module.qrcode.BDOSignInActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 作用： 我的活动详情
 */

public class BDOActivitiesDetailActivity extends BaseActivity{
    /**
     * Log tag used for the MAC values written to the log file in signInWifi.
     */
    private final String TAG = BDOActivitiesDetailActivity.class.getSimpleName();
    /**
     * Created in onCreate before initView runs, because initView can call setDate, which inflates
     * one row per extra field through addCustomTitle.
     */
    private LayoutInflater mInflater ;
    private TextView tvPeople;
    private ImageView ivPeople;
    private ScaleImageView ivPic;
    private ImageView iv_qrcode;//二维码
    private TextView tvName;
    private TextView tvAddress;
    private TextView addressDetail;
    private TextView tvCount;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvLastTime;
    private TextView tvCreator;
    private TextView tvDp;
    private TextView tvMessage;
    private LinearLayout ll_qrcode;
    /**
     * Holds one inflated row per ExtraField, in the order of getExtraFieldList(); signUPOrSignIn
     * relies on that order to map child i back to getExtraFieldList().get(i).
     */
    private LinearLayout ll_custom_title;
    /**
     * Bottom bar that holds tvSignUp and tvSignIn; this class only ever hides it, in setButton or
     * when a response has no registerUser object.
     */
    private LinearLayout llBottomButton;
    /**
     * One button for both join and withdraw: setButton sets its text, and signUPOrSignIn picks the
     * join or unjoin request by comparing that text.
     */
    private TextView tvSignUp;
    private TextView tvSignIn;
    private TextView tvCommonTopRight;
    private TextView tvEditTopRight;
    private TextView tvCancelReason;
    private TextView tvCancelReasonTxt;
    private RelativeLayout rlPeople;

    /**
     * Request codes that let onActivityResult tell the scan screen's result apart from the
     * MAC-edit screen's result.
     */
    private final int QUICK_MARK_REQUEST_CODE = 5100;
    private final int EDIT_MAC_REQUEST_CODE = 5101;

    /**
     * Each request method returns early while this is true. Every path that ends a request, early
     * validation returns included, must set it back to false, or all later taps are ignored.
     */
    private boolean isLoading = false;//是否网络加载 防止点击冲突
    /**
     * Starts as the intent extra and is replaced by the server copy in getSignStatus; the click
     * listeners read this field when tapped, so they act on the latest copy.
     */
    private BDOActivityMo bdoActivityMo;
    /**
     * Raw strings from the server's registerUser object. They stay null until the first
     * getSignStatus response, so rows built before then are read-only, because addCustomTitle only
     * unlocks them for "true".
     */
    private String canJoin;
    private String canUnJoin;
    private String canSignIn;

    /**
     * Created anew by initMapAndLocation on each normal sign-in attempt and null before the first
     * one, which is why onResume, onPause and onDestroy check it for null.
     */
    private LocationClient mLocClient;
    private MyLocationListener myListener = new MyLocationListener();
    /**
     * Set true once a usable fix has been taken; onResume reads it together with isLoading to
     * decide whether a lookup is still waiting.
     */
    private boolean isLocationed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout must be set before initView, because initView looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_detail);
        mInflater = LayoutInflater.from(this);
        initView();
    }

    private void initView(){
        TextView tvTitle = (TextView) findViewById(R.id.common_top_title);
        tvTitle.setText(R.string.my_activities_detail);
        tvCommonTopRight = (TextView)findViewById(R.id.common_top_img_right);
        tvEditTopRight = (TextView)findViewById(R.id.common_top_tv_right);

        ImageView ivBack = (ImageView) findViewById(R.id.common_top_img_left);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BDOActivitiesDetailActivity.this.onBackPressed();
            }
        });

        tvPeople = (TextView) findViewById(R.id.tv_activities_detail_people);
        rlPeople = (RelativeLayout)findViewById(R.id.rl_people);
        ivPeople = (ImageView) findViewById(R.id.iv_detail_people);
        ivPic = (ScaleImageView) findViewById(R.id.iv_activities_pic);
        ivPic.setScale(BDOActivitiesActivity.BDO_SCALE);
        iv_qrcode = (ImageView)findViewById(R.id.iv_qrcode);
        tvName = (TextView) findViewById(R.id.tv_activities_detail_name);
        tvAddress = (TextView) findViewById(R.id.tv_activities_detail_address);
        addressDetail = (TextView)findViewById(R.id.tv_activities_detail_address_detail);
        tvCount = (TextView) findViewById(R.id.tv_activities_detail_count);
        tvStartTime = (TextView) findViewById(R.id.tv_activities_detail_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_activities_detail_end_time);
        tvLastTime = (TextView) findViewById(R.id.tv_activities_detail_last_time);
        tvCreator = (TextView) findViewById(R.id.tv_activities_detail_creator);
        tvDp = (TextView) findViewById(R.id.tv_activities_detail_dp);
        tvMessage = (TextView) findViewById(R.id.tv_activities_detail_message);
        llBottomButton = (LinearLayout)findViewById(R.id.ll_bottom_button);
        tvCancelReason = (TextView)findViewById(R.id.tv_activities_detail_cancel_reason);
        tvCancelReasonTxt = (TextView)findViewById(R.id.tv_cancel_reason_txt);
        ll_qrcode = (LinearLayout)findViewById(R.id.ll_qrcode);

        ll_custom_title = (LinearLayout)findViewById(R.id.ll_custom_title);
        tvSignUp = (TextView)findViewById(R.id.tv_sign_up);
        tvSignIn = (TextView)findViewById(R.id.tv_sign_in);

        // The extra is optional. Without it, listeners and data are set up only when getSignStatus
        // has loaded the activity by the "id" extra.
        bdoActivityMo = (BDOActivityMo)getIntent().getSerializableExtra("bdoActivityMo");
        if(bdoActivityMo != null){
            setListener();
            setDate();
        }

        // Called even when a model was passed in, since only this response fills canJoin,
        // canUnJoin, canSignIn and the user's recorded field values.
        getSignStatus();
    }

    /**
     * Can run more than once (from initView and after each getSignStatus); each setOnClickListener
     * call replaces the earlier listener instead of adding a second one.
     */
    private void setListener(){
        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUPOrSignIn();
            }
        });

        tvSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "M" means Wi-Fi sign-in. Every other type goes through startScan, which then
                // splits "N" (location) from the rest (QR scan screen).
                if("M".equals(bdoActivityMo.getSignInType())){
                    signInWifi();
                }else{
                    startScan();
                }
            }
        });

        tvCommonTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CusDialog dialogUtil = new CusDialog(BDOActivitiesDetailActivity.this);
                // The button's meaning follows activityOperate, the same values setDate used for
                // its text: "1" opens a reason dialog that leads to cancelActivity, "0" asks to
                // confirm deletion. For any other value the tap builds a dialog but shows nothing.
                if("1".equals(bdoActivityMo.getActivityOperate())){
                    dialogUtil.initActivityCancelDialog();
                    dialogUtil.setActivityCancelListener(new CusDialog.ActivityCancelListener() {
                        @Override
                        public void onReason(String reason) {
                            cancelActivity(reason);
                        }
                    });

                }else if("0".equals(bdoActivityMo.getActivityOperate())){
                    dialogUtil.showCustomDialog();
                    dialogUtil.setWebDialog(getString(R.string.my_activity_del_tip));
                    dialogUtil.setConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // delActivity itself returns at once while another request is running,
                            // but the dialog is dismissed either way.
                            delActivity();
                            dialogUtil.dismiss();
                        }
                    });
                    dialogUtil.setCancleClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogUtil.dismiss();
                        }
                    });
                }
            }
        });

        tvEditTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen receives the whole model; the MAC it returns is written back in
                // onActivityResult under EDIT_MAC_REQUEST_CODE.
                Intent intent = new Intent(BDOActivitiesDetailActivity.this,BDOEditWifiMacActivity.class);
                intent.putExtra("bdoActivityMo",bdoActivityMo);
                startActivityForResult(intent,EDIT_MAC_REQUEST_CODE);
            }
        });
    }

    /**
     * Renders the current model into the views. It is called again after each getSignStatus, so
     * every step here must be safe to repeat, which is why the custom rows are cleared first.
     */
    private void setDate(){
        if(!TextUtils.isEmpty(bdoActivityMo.getPicture())){
            // A value starting with "http" is used as a full URL; anything else is treated as a
            // path and prefixed with CommConstants.URL_DOWN, with a different placeholder image in
            // each case.
            if(bdoActivityMo.getPicture().startsWith("http")){
                MFImageHelper.setImageView(bdoActivityMo.getPicture(), ivPic, R.drawable.icon_bdo_activity_avatar);
            }else{
                MFImageHelper.setImageView(CommConstants.URL_DOWN+bdoActivityMo.getPicture(), ivPic, R.drawable.default_pic);
            }
        }else{
            ivPic.setImageResource(R.drawable.icon_bdo_activity_avatar);
        }

        if(!TextUtils.isEmpty(bdoActivityMo.getQrCodeUrl())){
            String imageUrl;
            // The QR code uses the same full-URL-or-path rule as the picture above.
            if(bdoActivityMo.getQrCodeUrl().startsWith("http")){
                imageUrl = bdoActivityMo.getQrCodeUrl();
            }else{
                imageUrl = CommConstants.URL_DOWN+bdoActivityMo.getQrCodeUrl();
            }
            MFImageHelper.setImageView(imageUrl, iv_qrcode, R.drawable.default_pic);
            ll_qrcode.setVisibility(View.VISIBLE);

            final String finalImageUrl = imageUrl;
            // A tap opens the pager viewer on this one URL, passing the tapped view's on-screen
            // position and size and start position 0 as extras.
            iv_qrcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> selectedImgs = new ArrayList<String>();
                    selectedImgs.add(finalImageUrl);
                    ArrayList<String> presetImgs = new ArrayList<String>();
                    for (int i = 0; i < selectedImgs.size(); i++) {
                        String path = selectedImgs.get(i);
                        // "_s" goes before the file's extension, so "pic.png" becomes "pic_s.png"
                        // as the preview path passed in presetImgs.
                        int dot = path.lastIndexOf(".");
                        // The dot must fall after the last slash so a dot in the host is never
                        // treated as the extension: for "a.b/qr" the dot comes before the slash,
                        // so the path is kept unchanged.
                        if (dot > path.lastIndexOf("/")) {
                            path = path.substring(0, dot) + "_s" + path.substring(dot);
                        }
                        presetImgs.add(path);
                    }
                    Intent intent = new Intent(context, ImageViewPagerActivity.class);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    intent.putExtra("locationX", location[0]);
                    intent.putExtra("locationY", location[1]);
                    intent.putExtra("width", v.getWidth());
                    intent.putExtra("height", v.getHeight());
                    intent.putStringArrayListExtra("selectedImgs", selectedImgs);
                    intent.putStringArrayListExtra("presetImgs", presetImgs);
                    intent.putExtra("postion", 0);

                    // Starts the viewer and then turns off the default window transition.
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            });
        }else{
            ll_qrcode.setVisibility(View.GONE);
        }

        tvName.setText(bdoActivityMo.getTitle());
        tvAddress.setText(bdoActivityMo.getAddressDetail());
        // Registered count is formatted into the my_people string as given, while the maximum
        // count is first turned into a string with String.valueOf.
        tvPeople.setText(String.format(getString(R.string.my_people), bdoActivityMo.getRegisterUserCount()));
        tvCount.setText(String.format(getString(R.string.my_people),String.valueOf(bdoActivityMo.getMaxUserCount())));
        // Each hyphen in the start and end values is shown as a slash; the registration cut-off
        // below is shown unchanged.
        tvStartTime.setText(bdoActivityMo.getActiveDateStart().replace("-","/"));
        tvEndTime.setText(bdoActivityMo.getActiveDateEnd().replace("-","/"));
        tvLastTime.setText(bdoActivityMo.getRegisterCutDate());
        tvMessage.setText(bdoActivityMo.getContent());
        tvCreator.setText(bdoActivityMo.getCreatorDesc());
        tvDp.setText(bdoActivityMo.getPublishOfficeFullDesc());

        // Status "R" shows the cancel remark appended to its label; any other status hides both
        // cancel-reason views.
        if("R".equals(bdoActivityMo.getStatus())){
            tvCancelReasonTxt.setVisibility(View.VISIBLE);
            tvCancelReasonTxt.setText(getString(R.string.my_activities_cancel_reason)+bdoActivityMo.getCancelRemark());
        }else{
            tvCancelReason.setVisibility(View.GONE);
            tvCancelReasonTxt.setVisibility(View.GONE);
        }

        // Creator-only controls appear only when the logged-in user's id equals the activity's
        // creator id; everyone else gets both top-right buttons hidden.
        if(CommConstants.loginConfig.getmUserInfo().getId().equals(bdoActivityMo.getCreatorUserId())){//如果创建者是自己
            if("1".equals(bdoActivityMo.getActivityOperate())){//取消
                tvCommonTopRight.setText(R.string.cancel);
                tvCommonTopRight.setVisibility(View.VISIBLE);
            }else if("0".equals(bdoActivityMo.getActivityOperate())){//删除
                tvCommonTopRight.setText(R.string.delete);
                tvCommonTopRight.setVisibility(View.VISIBLE);
            }else{
                tvCommonTopRight.setVisibility(View.GONE);
            }

            tvEditTopRight.setText(R.string.my_activity_detail_edit);
            // Edit is offered only for "M" sign-in, because the edit screen changes the MAC
            // address that signInWifi checks.
            if("M".equals(bdoActivityMo.getSignInType())){
                tvEditTopRight.setVisibility(View.VISIBLE);
            }else{
                tvEditTopRight.setVisibility(View.GONE);
            }

        }else{
            tvCommonTopRight.setVisibility(View.GONE);
            tvEditTopRight.setVisibility(View.GONE);
        }

        // Tapping the people row opens the sign-up list screen for this activity.
        rlPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BDOActivitiesDetailActivity.this,BDOActivitiesSignUpActivity.class);
                intent.putExtra("bdoActivityMo",bdoActivityMo);
                startActivity(intent);
            }
        });

        // Clearing first keeps reruns from stacking duplicate rows and keeps child indexes in line
        // with getExtraFieldList() for signUPOrSignIn.
        ll_custom_title.removeAllViews();
        for(ExtraField extraField:bdoActivityMo.getExtraFieldList()){
            addCustomTitle(extraField);
        }
    }

    /**
     * Builds one row for a field: the name as label, a required marker shown only when
     * getRequired() is 1, and a hint made from the input prompt plus the name. The marker's
     * visibility is what signUPOrSignIn later reads as "required".
     */
    public void addCustomTitle (ExtraField extraField) {
        View view = mInflater.inflate(R.layout.layout_custom_title, ll_custom_title, false);
        TextView tvCustomTitle = (TextView)view.findViewById(R.id.tv_custom_title);
        ImageView ivMustFile = (ImageView)view.findViewById(R.id.iv_must_file);
        EditText etCustomTitleField = (EditText)view.findViewById(R.id.et_custom_title_field_name);

        tvCustomTitle.setText(extraField.getFieldName());
        if(extraField.getRequired() == 1){
            ivMustFile.setVisibility(View.VISIBLE);
        }else{
            ivMustFile.setVisibility(View.GONE);
        }
        etCustomTitleField.setHint(getString(R.string.my_activity_input)+extraField.getFieldName());

        // Unless the user can still join, the input can't take focus, so recorded values are shown
        // but can't be typed into.
        if(!"true".equals(canJoin)){
            etCustomTitleField.setFocusable(false);
            etCustomTitleField.setFocusableInTouchMode(false);
        }

        if(StringUtils.notEmpty(extraField.getFieldValue())){
            etCustomTitleField.setText(extraField.getFieldValue());
        }

        ll_custom_title.addView(view);
    }

    /**
     * Only starts the work: the loading dialog and isLoading stay on until MyLocationListener
     * rejects the fix or getSignInNormal's callback ends.
     */
    private void signInNormal(){
        if(isLoading){
            return;
        }

        isLoading = true;
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        initMapAndLocation();
    }

    /**
     * Hands sign-in to the scan screen and waits for its result; isLoading is not used on this
     * path.
     */
    private void signInQuickMark(){
        Intent intent = new Intent(this,BDOSignInActivity.class);
        intent.putExtra("bdoActivityMo",bdoActivityMo);
        startActivityForResult(intent,QUICK_MARK_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan result is passed on as RESULT_OK to this screen's own caller, and the
        // flags it returns redraw the buttons without a new request.
        if (resultCode == RESULT_OK && requestCode == QUICK_MARK_REQUEST_CODE) {
            setResult(RESULT_OK);
            if(data != null){
                canJoin = data.getStringExtra("canJoin");
                canUnJoin = data.getStringExtra("canUnJoin");
                canSignIn = data.getStringExtra("canSignIn");
                setButton();
            }
        }

        if (resultCode == RESULT_OK && requestCode == EDIT_MAC_REQUEST_CODE) {
            if(data != null){
                // Updating the model means the next signInWifi compares against the edited MAC
                // without reloading the activity.
                bdoActivityMo.setMacAddress(data.getStringExtra("macAddress"));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Both permissions default to granted and are then overwritten by the results. For
                // example, if only CAMERA was asked for because location was already granted,
                // location stays granted and CAMERA takes the user's answer.
                Map<String,Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);

                perms.put(Manifest.permission.CAMERA,PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Both permissions are needed for either sign-in path; the branch chosen here
                // matches the one startScan uses when nothing needs asking.
                if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if(bdoActivityMo.getSignInType().equals("N")){//签到方式 N 普通
                        signInNormal();//授权成功
                    }else{
                        signInQuickMark();
                    }
                } else {
                    // When both are denied, only the location message is shown, because it is
                    // checked first.
                    if(perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(this, getString(R.string.location_permission_tip), Toast.LENGTH_SHORT).show();
                    }else if(perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(this, getString(R.string.camera_permission_tip), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult; other codes go to the superclass.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Collects the permissions not yet granted. If none are missing (or the device is below
     * Android M, where addPermission adds nothing) sign-in goes ahead at once: "N" by location,
     * any other type by the scan screen.
     */
    private void startScan() {
        //普通签到需要判断位置权限
        List<String> perms = new ArrayList<>();
        addPermission(perms, Manifest.permission.ACCESS_COARSE_LOCATION);
        addPermission(perms, Manifest.permission.CAMERA);
        if (perms.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(perms.toArray(new String[perms.size()]), REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            if(bdoActivityMo.getSignInType().equals("N")){//签到方式 N 普通
                signInNormal();//授权成功
            }else{
                signInQuickMark();
            }
        }
    }

    /**
     * Adds the permission to the list only on Android M and above when it is not granted. The
     * returned flag reflects shouldShowRequestPermissionRationale for that permission.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    /**
     * Wi-Fi sign-in: the current Wi-Fi MAC must appear in the activity's stored MAC before the
     * server is called.
     */
    private void signInWifi(){
        if(isLoading){
            return;
        }

        isLoading = true;
        // Both MACs are reduced to lowercase hex with no separators, so "AA:BB-CC" and "aa:bb:cc"
        // both become "aabbcc" and the format used doesn't matter.
        String wifiMac = ActivityUtils.getWifiMac(context).replace(":","").replace("-","").toLowerCase();
        LogUtils.writeLogtoFile("d", TAG, "wifiMac =  "+wifiMac);
        String macAddress = bdoActivityMo.getMacAddress().replace(":","").replace("-","").toLowerCase();
        LogUtils.writeLogtoFile("d", TAG, "macAddress =  "+ bdoActivityMo.getMacAddress());
        // A substring test, so the stored value passes whenever it contains the device MAC
        // anywhere in it. On a mismatch isLoading is reset before the early return.
        if(!macAddress.contains(wifiMac)){
            ToastUtils.showToast(context, getString(R.string.my_activity_error_wifi_mac));
            isLoading = false;
            return;
        }

        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        // Sends the activity id, an empty attend-address description and the logged-in user's id.
        OkHttpUtils
                .getWithToken()
                .url(CommConstants.URL_ACTIVITY_SIGN_IN_WIFI)
                .addParams("activityId", bdoActivityMo.getId())
                .addParams("attendAddressDesc", "")
                .addParams("userId",CommConstants.loginConfig.getmUserInfo().getId())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        isLoading = false;
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                        // The exception message is parsed as JSON and its "message" field is shown
                        // when present; a null or non-JSON message fails inside the try and falls
                        // to the generic sign-in error.
                        String result = e.getMessage();
                        JSONObject obj;
                        try {
                            obj = JSON.parseObject(result);
                            if(obj.getString("message") != null){
                                ToastUtils.showToast(context, obj.getString("message"));
                            }else{
                                ToastUtils.showToast(context, getString(R.string.sign_error));
                            }
                        }catch(Exception e1){
                            e1.printStackTrace();
                            ToastUtils.showToast(context, getString(R.string.sign_error));
                        }
                    }

                    @Override
                    public void onResponse(String s) throws JSONException {
                        // On success the new flags from objValue.registerUser redraw the buttons;
                        // without registerUser the bottom bar is hidden.
                        BaseModel baseModel = JSON.parseObject(s,BaseModel.class);
                        if(baseModel.isOk()){
                            ToastUtils.showToast(context, getString(R.string.my_activities_sign_in_success));
                            setResult(RESULT_OK);
                            org.json.JSONObject jsonObject = new org.json.JSONObject(s);
                            org.json.JSONObject objValue = jsonObject.optJSONObject("objValue");
                            if(objValue != null) {
                                org.json.JSONObject jsonObject1 = objValue.optJSONObject("registerUser");
                                if(jsonObject1 != null){
                                    canJoin = jsonObject1.getString("canJoin");
                                    canUnJoin = jsonObject1.getString("canUnJoin");
                                    canSignIn = jsonObject1.getString("canSignIn");
                                    setButton();
                                }else{
                                    llBottomButton.setVisibility(View.GONE);
                                }
                            }
                        }else{
                            ToastUtils.showToast(context, getString(R.string.sign_error));
                        }
                        DialogUtils.getInstants().dismiss();
                        isLoading = false;
                    }
                });
    }

    /**
     * Deletes the activity (offered when activityOperate is "0") and closes this screen with
     * RESULT_OK on success.
     */
    private void delActivity(){
        if(isLoading){
            return;
        }

        isLoading = true;
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        OkHttpUtils
                .postWithToken()
                .url(CommConstants.URL_ACTIVITY_DELETE_DRAFT)
                .addParams("activityId", bdoActivityMo.getId())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        isLoading = false;
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                        String result = e.getMessage();
                        JSONObject obj;
                        try {
                            obj = JSON.parseObject(result);
                            if(obj.getString("message") != null){
                                ToastUtils.showToast(context, obj.getString("message"));
                            }else{
                                ToastUtils.showToast(context, getString(R.string.my_activity_del_fail));
                            }
                        }catch(Exception e1){
                            e1.printStackTrace();
                            ToastUtils.showToast(context, getString(R.string.my_activity_del_fail));
                        }
                    }

                    @Override
                    public void onResponse(String s) throws JSONException {
                        BaseModel baseModel = JSON.parseObject(s,BaseModel.class);
                        if(baseModel.isOk()){
                            ToastUtils.showToast(context, getString(R.string.my_activity_del_success));
                            setResult(RESULT_OK);
                            finish();
                        }else{
                            // On a failed response the server's value text is shown when present,
                            // otherwise the generic delete-failed message.
                            if(TextUtils.isEmpty(baseModel.getValue())){
                                ToastUtils.showToast(context, getString(R.string.my_activity_del_fail));
                            }else{
                                ToastUtils.showToast(context, baseModel.getValue());
                            }
                        }
                        DialogUtils.getInstants().dismiss();
                        isLoading = false;
                    }
                });
    }

    /**
     * Sends the activity id and the user's reason as a JSON body; on success the screen closes
     * with RESULT_OK.
     */
    private void cancelActivity(String reason){
        if(isLoading){
            return;
        }

        isLoading = true;
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        org.json.JSONObject reasonJson = new org.json.JSONObject();
        try {
            reasonJson.put("activityId",bdoActivityMo.getId());
            reasonJson.put("cancelRemark",reason);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The error handler uses the same message-or-default pattern as the other requests.
        HttpManager.postJsonWithToken(CommConstants.URL_ACTIVITY_CANCEL, reasonJson.toString(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                isLoading = false;
                e.printStackTrace();
                DialogUtils.getInstants().dismiss();
                String result = e.getMessage();
                JSONObject obj;
                try {
                    obj = JSON.parseObject(result);
                    if(obj.getString("message") != null){
                        ToastUtils.showToast(context, obj.getString("message"));
                    }else{
                        ToastUtils.showToast(context, getString(R.string.my_activity_cancel_fail));
                    }
                }catch(Exception e1){
                    e1.printStackTrace();
                    ToastUtils.showToast(context, getString(R.string.my_activity_cancel_fail));
                }
            }

            @Override
            public void onResponse(String s) throws JSONException {
                BaseModel baseModel = JSON.parseObject(s,BaseModel.class);
                if(baseModel.isOk()){
                    ToastUtils.showToast(context, getString(R.string.my_activity_cancel_success));
                    setResult(RESULT_OK);
                    finish();
                }else{
                    if(TextUtils.isEmpty(baseModel.getValue())){
                        ToastUtils.showToast(context, getString(R.string.my_activity_cancel_fail));
                    }else{
                        ToastUtils.showToast(context, baseModel.getValue());
                    }

                    // When the failure value is exactly "FAIL_DELETE" the activity is reloaded so
                    // the screen shows its current state.
                    if(!TextUtils.isEmpty(baseModel.getValue()) && "FAIL_DELETE".equals(baseModel.getValue())){
                        getSignStatus();
                    }
                }
                DialogUtils.getInstants().dismiss();
                isLoading = false;
            }
        });
    }

    /**
     * Loads the activity and the user's state for it, using the model's id if there is a model and
     * otherwise the "id" extra.
     */
    private void getSignStatus(){
        String id;
        if(bdoActivityMo != null){
            id = bdoActivityMo.getId();
        }else if(StringUtils.notEmpty(getIntent().getStringExtra("id"))){
            id = getIntent().getStringExtra("id");
        }else{
           // With no id anywhere, only a toast is shown and nothing is loaded.
           ToastUtils.showToast(this,"ID is null");
            return;
        }

        OkHttpUtils
                .getWithToken()
                .url(CommConstants.URL_ACTIVITY_RETRIVE_ACTIVITY)
                .addParams("activityId", id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(context, getString(R.string.net_error_tip));
                    }

                    @Override
                    public void onResponse(String s) throws JSONException {
                        BaseModel baseModel = JSON.parseObject(s,BaseModel.class);
                        // Unlike the other handlers, this one checks for a null parse result
                        // before calling isOk.
                        if(baseModel != null && baseModel.isOk()){
                            org.json.JSONObject jsonObject = new org.json.JSONObject(s);
                            org.json.JSONObject objValue = jsonObject.optJSONObject("objValue");
                            if(objValue != null) {
                                org.json.JSONObject jsonObject1 = objValue.optJSONObject("registerUser");
                                List<ExtraField> list = new ArrayList<ExtraField>();
                                if(jsonObject1 != null){
                                    canJoin = jsonObject1.getString("canJoin");
                                    canUnJoin = jsonObject1.getString("canUnJoin");
                                    canSignIn = jsonObject1.getString("canSignIn");
                                    // getJSONArray throws JSONException when the key is missing,
                                    // unlike the opt calls, which leaves this handler before
                                    // setButton and the re-render run.
                                    JSONArray jsonArray = jsonObject1.getJSONArray("extraFieldRecordList");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        org.json.JSONObject jsonObj = jsonArray.getJSONObject(i);
                                        ExtraField extraField = new ExtraField();
                                        extraField.setFieldName(jsonObj.optString("fieldName"));
                                        extraField.setFieldValue(jsonObj.optString("fieldValue"));
                                        extraField.setRequired(jsonObj.optInt("required"));
                                        // The id is read from the key "filedId" and later sent
                                        // back as "fieldId" at sign-up.
                                        extraField.setId(jsonObj.optString("filedId"));
                                        list.add(extraField);

                                    }

                                    // Runs before setDate below, so canJoin is already known when
                                    // addCustomTitle decides whether rows can be edited.
                                    setButton();
                                }else{
                                    llBottomButton.setVisibility(View.GONE);
                                }

                                // getJSONObject throws when "activity" is absent, so a response
                                // without it updates the flags but keeps the old model.
                                org.json.JSONObject jsonObject2 = objValue.getJSONObject("activity");
                                bdoActivityMo = JSON.parseObject(jsonObject2.toString(), BDOActivityMo.class);
                                // When the user can still join, the activity's own field list is
                                // kept so the rows are blank inputs; otherwise the user's recorded
                                // values replace it.
                                if(!"true".equals(canJoin)){
                                    bdoActivityMo.setExtraFieldList(list);
                                }
                                if(bdoActivityMo != null){
                                    setDate();
                                    // setListener runs here too because, when the screen opened
                                    // with only an id, no listeners were set in initView.
                                    setListener();
                                }
                            }

                        }
                    }
                });
    }

    /**
     * Joins or withdraws depending on tvSignUp's text; on success getSignStatus is run again so
     * buttons and rows reflect the new state.
     */
    private void signUPOrSignIn(){
        if(isLoading){
            return;
        }

        isLoading = true;
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);

        String url;

        JSONArray arrayForJsonString = new JSONArray();

        // The text shown means "sign up" for canJoin "true" or "false" (setButton); any other
        // text, such as the cancel labels, sends the unjoin request with no field values.
        if(tvSignUp.getText().toString().equals(getString(R.string.my_activities_sign_up))){
            url = CommConstants.URL_ACTIVITY_JOIN;
            for (int i=0;i<ll_custom_title.getChildCount();i++){
                View view = ll_custom_title.getChildAt(i);
                TextView tvCustomTitle = (TextView)view.findViewById(R.id.tv_custom_title);
                EditText etCustomTitleField = (EditText)view.findViewById(R.id.et_custom_title_field_name);
                ImageView ivMustFile = (ImageView)view.findViewById(R.id.iv_must_file);

                String value = etCustomTitleField.getText().toString().trim();
                String hinit = tvCustomTitle.getText().toString();
                // A row counts as required when its marker is visible. An empty required row stops
                // the request, after undoing the dialog and isLoading; empty optional rows are
                // skipped.
                if(ivMustFile.getVisibility() == View.VISIBLE && StringUtils.empty(value)){
                    DialogUtils.getInstants().dismiss();
                    isLoading = false;
                    ToastUtils.showToast(BDOActivitiesDetailActivity.this, getString(R.string.my_activity_input)+hinit);
                    return;
                }else if(StringUtils.empty(value)) {
                    continue;
                }
                try {
                    org.json.JSONObject obj = new org.json.JSONObject();
                    // Child i's field id is taken from getExtraFieldList().get(i), which matches
                    // because setDate builds rows in list order after clearing the container.
                    obj.put("fieldId", bdoActivityMo.getExtraFieldList().get(i).getId());
                    obj.put("fieldValue",value);
                    arrayForJsonString.put(obj);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else{
            url = CommConstants.URL_ACTIVITY_UN_JOIN;
        }

        GetBuilder builder = OkHttpUtils
                .getWithToken()
                .url(url)
                .addParams("activityId", bdoActivityMo.getId());
        // The collected {fieldId, fieldValue} array is added as the URL-encoded JSON text of
        // "extraFieldValues" only when StringUtils.notEmpty accepts the array.
        if(StringUtils.notEmpty(arrayForJsonString)) {
            try {
                builder.addParams("extraFieldValues",URLEncoder.encode(arrayForJsonString.toString(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                isLoading = false;
                e.printStackTrace();
                DialogUtils.getInstants().dismiss();
                String result = e.getMessage();
                JSONObject obj;
                try {
                    obj = JSON.parseObject(result);
                    if(obj.getString("message") != null){
                        ToastUtils.showToast(context, obj.getString("message"));
                    }else{
                        // The fallback message is picked with the same button-text test as the
                        // request, so join and withdraw failures read differently.
                        if(tvSignUp.getText().toString().equals(getString(R.string.my_activities_sign_up))){
                            ToastUtils.showToast(context, getString(R.string.my_activities_sign_up_error));
                        }else{
                            ToastUtils.showToast(context, getString(R.string.my_activities_un_sign_up_error));
                        }
                    }
                }catch(Exception e1){
                    e1.printStackTrace();
                    if(tvSignUp.getText().toString().equals(getString(R.string.my_activities_sign_up))){
                        ToastUtils.showToast(context, getString(R.string.my_activities_sign_up_error));
                    }else{
                        ToastUtils.showToast(context, getString(R.string.my_activities_un_sign_up_error));
                    }
                }

            }

            @Override
            public void onResponse(String s) throws JSONException {
                BaseModel baseModel = JSON.parseObject(s,BaseModel.class);
                if(baseModel != null){
                    if(baseModel.isOk()){
                        setResult(RESULT_OK);
                        if(tvSignUp.getText().toString().equals(getString(R.string.my_activities_sign_up))){
                            ToastUtils.showToast(context, getString(R.string.my_activities_sign_up_success));
                        }else{
                            ToastUtils.showToast(context, getString(R.string.my_activities_un_sign_up_success));
                        }

                        // Reload the activity so the button texts and row editability match the
                        // server after the change.
                        getSignStatus();
                    }else{
                        if(TextUtils.isEmpty(baseModel.getValue())){
                            if(tvSignUp.getText().toString().equals(getString(R.string.my_activities_sign_up))){
                                ToastUtils.showToast(context, getString(R.string.my_activities_sign_up_error));
                            }else{
                                ToastUtils.showToast(context, getString(R.string.my_activities_un_sign_up_error));
                            }
                        }else{
                            ToastUtils.showToast(context, baseModel.getValue());
                        }

                    }
                }
                DialogUtils.getInstants().dismiss();
                isLoading = false;
            }
        });
    }

    /**
     * canJoin is checked first; canUnJoin only matters when canJoin is none of "true", "false" or
     * "joined". For example, canJoin "joined" with canUnJoin "true" shows a disabled "joined"
     * button and never the cancel label.
     */
    private void setButton(){
        //设置活动是否可以参加
        if("true".equals(canJoin)){
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setText(R.string.my_activities_sign_up);
            tvSignUp.setEnabled(true);
        }else if("false".equals(canJoin)){
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setText(R.string.my_activities_sign_up);
            tvSignUp.setEnabled(false);
        }else if("joined".equals(canJoin)) {
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setText(R.string.my_activities_sign_up_joined);
            tvSignUp.setEnabled(false);
        }else if("true".equals(canUnJoin)){//取消可点
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setText(R.string.my_activities_sign_up_cancel);
            tvSignUp.setEnabled(true);
        }else if("false".equals(canUnJoin)) {//取消不可点
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setText(R.string.my_activities_sign_up_cancel);
            tvSignUp.setEnabled(false);
        }else if("canceled".equals(canUnJoin)){
            tvSignUp.setVisibility(View.VISIBLE);
            tvSignUp.setText(R.string.my_activities_sign_up_canceled);
            tvSignUp.setEnabled(false);
        }else{
            tvSignUp.setVisibility(View.GONE);
        }

        //设置活动是否可以签到
        if("true".equals(canSignIn)){
            tvSignIn.setVisibility(View.VISIBLE);
            tvSignIn.setText(R.string.my_activities_sign_in);
            tvSignIn.setEnabled(true);
        }else if("false".equals(canSignIn)){
            tvSignIn.setVisibility(View.VISIBLE);
            tvSignIn.setText(R.string.my_activities_sign_in);
            tvSignIn.setEnabled(false);
        }else if("signed".equals(canSignIn)) {
            tvSignIn.setVisibility(View.VISIBLE);
            tvSignIn.setText(R.string.my_activities_sign_in_signed);
            tvSignIn.setEnabled(false);
            // Once signed in, the sign-up button is hidden whatever canJoin or canUnJoin said.
            tvSignUp.setVisibility(View.GONE);
        }else {
            tvSignIn.setVisibility(View.GONE);
        }

        // The bar is hidden only when both buttons are gone; this method never shows it again.
        if(tvSignUp.getVisibility() == View.GONE && tvSignIn.getVisibility() == View.GONE){
            llBottomButton.setVisibility(View.GONE);
        }
    }

    /**
     *
     * 作用：初始化地图定位
     */
    public void initMapAndLocation(){
        // 创建LocationClient类实例
        mLocClient = new LocationClient(context);
        // Starts a new location lookup with a fresh client. isLocationed is cleared so onResume
        // treats the lookup as pending until a fix is taken.
        isLocationed = false;

        mLocClient.registerLocationListener( myListener );    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);// 设置是否需要地址信息
        option.setOpenGps(true);// 设置是否打开gps
        option.setCoorType("bd09ll");// 设置坐标类型
        // A 3000 ms span asks for a fix every three seconds; the listener stops the client after
        // the first result it handles, so at most one sign-in request is sent per attempt.
        option.setScanSpan(3000);// 设置定位间隔，小于1秒则一次定位;
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * 作用：定位监听器
     */
    public class MyLocationListener implements BDLocationListener {
        /**
         * Handles each fix: a null location or a type other than network, GPS, cache or offline
         * stops the client and ends the attempt with a failure toast, clearing isLoading and the
         * dialog; an accepted fix leads to getSignInNormal.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            if (location == null) {
                ToastUtils.showToast(getApplicationContext(),getString(R.string.chat_location_fail));
                mLocClient.stop();
                isLocationed = false;
                DialogUtils.getInstants().dismiss();
                isLoading = false;
                return ;
            }
            // 定位类型
            //61GPS定位结果，GPS定位成功
            //161  网络定位结果，网络定位成功
            //65定位缓存的结果
            //66 离线定位结果。
            //167 服务端网络定位失败
            //505网络不同导致定位失败，请检查网络是否通畅,
            int locType = location.getLocType();
            Log.d("MapViewActivity", "onReceiveLocation: "+locType);
            // 定位类型
            if ( locType != BDLocation.TypeNetWorkLocation
                    && locType != BDLocation.TypeGpsLocation &&
                    locType != BDLocation.TypeCacheLocation && locType != BDLocation.TypeOffLineLocation) {
                ToastUtils.showToast(getApplicationContext(),getString(R.string.chat_location_fail));
                mLocClient.stop();
                isLocationed = false;
                isLoading = false;
                DialogUtils.getInstants().dismiss();
                return;
            }
            LatLng cenpt = new LatLng(location.getLatitude(), location.getLongitude());

            new MapStatus.Builder().target(cenpt).zoom(18);
            Log.v("onReceiveLocation",location.getLatitude()+":"+location.getLongitude());
            // Marked done and stopped before the request, so neither onResume nor a later periodic
            // fix can start a second sign-in.
            isLocationed = true;
            mLocClient.stop();
            // Longitude is passed as the first argument (positionX) and latitude as the second
            // (positionY).
            getSignInNormal(location.getLongitude(),location.getLatitude());

            System.out.println("AddrStr: "+location.getAddrStr()+",LocType: "+location.getLocType()+",Radius:"+location.getRadius());
        }
    }

    /**
     * Normal sign-in with the fix. The parameter named positionY (latitude) is sent as "positionX"
     * and positionX (longitude) as "positionY", together with the activity's address description
     * and the user id.
     */
    private void getSignInNormal(double positionX,double positionY){
        OkHttpUtils
                .getWithToken()
                .url(CommConstants.URL_ACTIVITY_SIGN_IN_NORMAL)
                .addParams("activityId", bdoActivityMo.getId())
                .addParams("attendAddressDesc", bdoActivityMo.getAddressDesc())
                .addParams("positionX", String.valueOf(positionY))
                .addParams("positionY", String.valueOf(positionX))
                .addParams("userId",CommConstants.loginConfig.getmUserInfo().getId())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                        isLoading = false;
                        String result = e.getMessage();
                        JSONObject obj;
                        try {
                            obj = JSON.parseObject(result);
                            if(obj.getString("message") != null){
                                ToastUtils.showToast(context, obj.getString("message"));
                            }else{
                                ToastUtils.showToast(context, getString(R.string.sign_error));
                            }
                        }catch(Exception e1){
                            e1.printStackTrace();
                            ToastUtils.showToast(context, getString(R.string.sign_error));
                        }


                    }

                    @Override
                    public void onResponse(String s) throws JSONException {
                        BaseModel baseModel = JSON.parseObject(s,BaseModel.class);
                        // On success the flags from objValue.registerUser redraw the buttons, or
                        // the bar is hidden when registerUser is absent, and the success toast is
                        // shown after that.
                        if(baseModel.isOk()){
                            setResult(RESULT_OK);
                            org.json.JSONObject jsonObject = new org.json.JSONObject(s);
                            org.json.JSONObject objValue = jsonObject.optJSONObject("objValue");
                            if(objValue != null) {
                                org.json.JSONObject jsonObject1 = objValue.optJSONObject("registerUser");
                                if(jsonObject1 != null){
                                    canJoin = jsonObject1.getString("canJoin");
                                    canUnJoin = jsonObject1.getString("canUnJoin");
                                    canSignIn = jsonObject1.getString("canSignIn");
                                    setButton();
                                }else{
                                    llBottomButton.setVisibility(View.GONE);
                                }
                            }
                            ToastUtils.showToast(context, getString(R.string.my_activities_sign_in_success));
                        }else{
                            // On failure the server's value text is shown when present, otherwise
                            // the generic sign-in error.
                            String value = baseModel.getValue();
                            if(!TextUtils.isEmpty(value)){
                                ToastUtils.showToast(context, value);
                            }else {
                                ToastUtils.showToast(context, getString(R.string.sign_error));
                            }
                        }
                        DialogUtils.getInstants().dismiss();
                        isLoading = false;
                    }
                });
    }

    /**
     * Restarts the client only while a location lookup is still waiting for its fix; onPause stops
     * it while the screen is in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        // isLoading still true with isLocationed false means a normal sign-in was waiting for its
        // fix when the screen was paused; after a fix or a failure the client is not restarted.
        if(mLocClient != null && isLoading && !isLocationed){
            mLocClient.start();
        }
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup so no fix arrives after the screen is gone.
        if(mLocClient != null){
            mLocClient.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only a started client is stopped; onResume restarts it if the lookup is still pending.
        if (mLocClient != null && mLocClient.isStarted()) {
            mLocClient.stop();
        }
        super.onPause();
    }
}
