/*
 * Runs the form for creating or editing an activity record: title, address, times, participant
 * limits, sign-in mode, notify channels, custom registration fields and two images, saved as a
 * draft or submitted. When an existing record arrives in the intent, its id is used to fetch the
 * full record, and initDate copies that record into the views; otherwise the form starts blank
 * with three MAC rows. An image goes from camera or gallery to a clip screen and then to an
 * upload, whose returned name reaches the UI thread through mHandler and is kept in avatarUname or
 * qrcodeUname. saveOrSubmitOnclick reads every view into one JSON body and validates it, with
 * fewer checks for a save than for a submit; saveOrSubmitActivity then posts it, and isLoading
 * blocks a second post while one is pending.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chongbang.EOP.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.ListCallback;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.ActivityUtils;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.FileUtils;
import com.briroza.platform.framework.utils.PicUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.briroza.platform.framework.view.CusDialog;
import com.briroza.platform.framework.view.tree.BdoManage;
import com.briroza.platform.framework.view.viewpager.ImageViewPagerActivity;
import com.briroza.platform.framework.widget.SelectPicPopup;
import com.briroza.platform.sc.module.zone.activity.ClipImageActivity;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.ixvenor.EOP.module.bdoActivity.model.ExtraField;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;

/**
 * 活动  新建 编辑
 */
public class BDOCreateActivitiesActivity extends BaseActivity {

    private ScrollView slMessage;
    private LinearLayout llMessageDetail;
    private ImageView ivPic,iv_qrcode,iv_delete;
    private EditText etActivityTitle,etActivityAddressDetail,etActivityCount,
            etActivityRandomCount,etActivityDetail;
    private TextView etActivityAddress,tvActivityTime,tvActivityEndTime,tvActivityLastTime,
            tvActivityDp,tvCommonTopRight,tvMacAdd,tv_activity_dp_num;
    private CheckBox cbRandomCount;
    private RadioButton rbActivityNormal,rbActivityQuickMark,rbActivityWifi;
    private RelativeLayout rlRandomCount;
    private LinearLayout llMac,ll_custom_title,ll_notify_type;
    private RadioGroup rg,rgActivityMac;
    protected LayoutInflater mInflater;
    /**
     * Coordinates returned by the map picker. It stays null until a place is chosen, and only then
     * are addressDesc and this position written into the request.
     */
    private LatLng curLatLng;
    /**
     * Record passed in through the intent. A non-null value means edit mode, and getUserIds
     * replaces it with the full record fetched from the server.
     */
    private BDOActivityMo bdoActivityMo;
    /**
     * Selected participant ids, filled from the fetched record or from the participant picker
     * result and sent as userIds.
     */
    private String[] userIds;
    /**
     * signInType is N, Q or M to match the checked normal, quick mark or wifi radio. macAddress is
     * the semicolon-joined MAC list, and nodifyType is the comma-joined list of checked notify
     * positions counted from 1.
     */
    private String signInType,macAddress,dpName,activityId,selectOfficeIds,selectLevels,nodifyType;
    private View tv_activity_submit,tv_qrcode;
    /**
     * Minimum number of MAC input rows, used for a new record and to pad a shorter loaded list.
     * For example, a loaded list of one address gets two blank rows added.
     */
    private final int MAC_ADDRESS_SIZE = 3;
    /**
     * Request codes for the map picker and the participant picker results handled in
     * onActivityResult.
     */
    private final int GET_ADDRESS_REQUEST_CODE = 5200;
    private final int GET_DP_REQUEST_CODE = 5201;
    private final static int UPLOAD_AVATAR_SUCCESS_CODE = 1;    //上传图片成功
    private final static int UPLOAD_QRCODE_SUCCESS_CODE = 2;    //上传图片成功
     //是否正在提交
    private boolean isLoading = false;
    private InputMethodManager mInputMethodManager;
    /**
     * This value becomes message.what for the upload result, so mHandler sends 1 to the picture
     * and 2 to the QR code; a value of 0 falls into the handler's failure branch.
     */
    private int type;//0：默认 1：活动图片 2：二维码

    /**
     * Camera output target built with FileProvider. It is kept as a field because the capture
     * intent is only started later, from the camera permission callback.
     */
    Uri imageUri = null;
    /**
     * Path of the clipped image returned by the clip screen; mHandler deletes this file once the
     * upload result is stored.
     */
    String takePicturePath = "";
    /**
     * Server file name of the activity picture, taken from the upload's uName. Empty means no
     * picture, which blocks a submit but not a save.
     */
    private String avatarUname = "";
    /**
     * Server file name, or a full http URL, of the sign-in QR code. Empty means none and is sent
     * as an empty qrCodeUrl.
     */
    private String qrcodeUname = "";
    /**
     * Timestamp in yyyyMMddHHmmss form, used to name the copy of a camera photo.
     */
    String currentTime;

    SelectPicPopup popWindow ;
    /**
     * Crop aspect passed to the clip screen: 1.0 for the QR code and
     * BDOActivitiesActivity.BDO_SCALE for the activity picture.
     */
    private float imageScale = 1.0f;
    /**
     * Participant count shown by setDpNum, taken from the loaded record or from the picker result.
     */
    private int userNum = 0;

    /**
     * Both popup buttons dismiss the popup first. Take-photo builds a content URI for the capture
     * file, gives up if external storage is not mounted, and then asks for camera permission.
     * Pick-photo opens the gallery with request code 1, whose result is passed on to the clip
     * screen.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            popWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:

                    //生成文件，用于拍照后保存图片
                    imageUri = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".fileprovider",
                            new File(CommConstants.IMAGE_FILE_LOCATION));
                    if (imageUri == null) {
                        return;
                    }
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(BDOCreateActivitiesActivity.this, getString(R.string.can_not_find_sd),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    startCamera();
                    break;
                case R.id.btn_pick_photo:
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * initView must run before setListener because the listeners attach to views that initView
     * looks up. setListener also looks up tv_qrcode, which the QR delete handler and initDate use
     * later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_activities);
        initView();
        setListener();
    }

    /**
     * Looks up the views and chooses between create and edit mode from the bdoActivityMo extra. In
     * edit mode the form stays as the layout has it until the fetch in getUserIds returns.
     */
    private void initView() {
        mInflater = LayoutInflater.from(context);
        tv_activity_submit = findViewById(R.id.tv_activity_submit);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView tv_topLoadName = (TextView) findViewById(R.id.common_top_title);
        ImageView iv_top_back = (ImageView) findViewById(R.id.common_top_left);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvCommonTopRight = (TextView) findViewById(R.id.tv_common_top_right);
        tvCommonTopRight.setText(R.string.list_back_del);
        // An ActivitiesType extra equal to "create" hides the delete action and the submit button
        // and shows the edit title; any other value, or none, shows the create title.
        String ActivitiesType = getIntent().getStringExtra("ActivitiesType");
        if (StringUtils.notEmpty(ActivitiesType) && ActivitiesType.equals("create")){
            tvCommonTopRight.setVisibility(View.GONE);
            tv_topLoadName.setText(R.string.my_activity_edit);
            tv_activity_submit.setVisibility(View.GONE);
        }else {
            tv_topLoadName.setText(R.string.my_activity_create);
        }


        rg = (RadioGroup) this.findViewById(R.id.rg_activity);

        slMessage = (ScrollView) findViewById(R.id.sl_message);
        llMessageDetail = (LinearLayout) findViewById(R.id.ll_activity_message_detail);
        ivPic = (ImageView) findViewById(R.id.iv_activity_pic);
        etActivityTitle = (EditText) findViewById(R.id.et_activity_title);
        etActivityAddress = (TextView) findViewById(R.id.et_activity_address);
        etActivityAddressDetail = (EditText) findViewById(R.id.et_activity_address_detail);
        tvActivityTime = (TextView) findViewById(R.id.tv_activity_time);
        tvActivityEndTime = (TextView) findViewById(R.id.tv_activity_end_time);
        tvActivityLastTime = (TextView) findViewById(R.id.tv_activity_last_time);
        etActivityCount = (EditText) findViewById(R.id.et_activity_count);
        tvActivityDp = (TextView) findViewById(R.id.tv_activity_dp);
        cbRandomCount = (CheckBox) findViewById(R.id.cb_random_count);
        etActivityRandomCount = (EditText) findViewById(R.id.et_activity_random_count);
        etActivityDetail = (EditText) findViewById(R.id.et_activity_detail);
        rlRandomCount = (RelativeLayout) findViewById(R.id.rl_random_count);
        llMac = (LinearLayout) findViewById(R.id.ll_mac);
        ll_custom_title = (LinearLayout) findViewById(R.id.ll_custom_title);
        // Starts the form with one blank custom-field row; initDate clears it in edit mode before
        // rebuilding the stored fields.
        addCustomTitle(ll_custom_title);
        tvMacAdd = (TextView) findViewById(R.id.tv_mac_add_more);
        rgActivityMac = (RadioGroup) findViewById(R.id.rg_activity_mac);
        rbActivityNormal = (RadioButton) findViewById(R.id.rb_activity_normal);
        rbActivityQuickMark = (RadioButton) findViewById(R.id.rb_activity_quick_mark);
        rbActivityWifi = (RadioButton) findViewById(R.id.rb_activity_wifi);

        iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);

        bdoActivityMo = (BDOActivityMo) getIntent().getSerializableExtra("bdoActivityMo");
        // Edit mode keeps the id for delete and save and fetches the full record; a new record
        // adds the minimum number of blank MAC rows instead.
        if(bdoActivityMo != null){
            activityId = bdoActivityMo.getId();
            getUserIds();
        }else {
            // INVISIBLE hides the delete action while keeping its space in the bar; a new record
            // has no id for deleteDraft to use.
            tvCommonTopRight.setVisibility(View.INVISIBLE);
            tvMacAdd.setVisibility(View.GONE);
            for (int i = 0; i< MAC_ADDRESS_SIZE; i++){
                addMacAddress();
            }
        }

        // Takes the starting sign-in type from whichever radio the layout checks; later changes
        // come from the rgActivityMac listener.
        if (rbActivityNormal.isChecked()){
            signInType = "N";
        }
        if (rbActivityWifi.isChecked()){
            signInType = "M";
        }
        if (rbActivityQuickMark.isChecked()){
            signInType = "Q";
        }

        ll_notify_type = (LinearLayout) findViewById(R.id.ll_notify_type);
        tv_activity_dp_num = (TextView) findViewById(R.id.tv_activity_dp_num);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        // Clearing the QR code only empties qrcodeUname and switches the views back to the upload
        // prompt. The change reaches the server with the next save or submit.
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空二维码
                qrcodeUname = "";
                iv_delete.setVisibility(View.GONE);
                iv_qrcode.setVisibility(View.GONE);
                tv_qrcode.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Copies the fetched record into the form. It is called only from getUserIds after a
     * successful fetch with a non-null record, so bdoActivityMo is set here.
     */
    private void initDate(){
        // The picture view only switches to a placeholder drawable and does not load the image;
        // avatarUname keeps the server name for the viewer and for the request.
        avatarUname = bdoActivityMo.getPicture();
        if(TextUtils.isEmpty(avatarUname)){
            ivPic.setImageResource(R.drawable.icon_activity_camera);
        }else {
            ivPic.setImageResource(R.drawable.icon_activity_pic);
        }
        qrcodeUname = bdoActivityMo.getQrCodeUrl();
        if (StringUtils.notEmpty(qrcodeUname)){
            // A stored value that starts with http is used as the image address as it is; anything
            // else is treated as a server file name and prefixed with URL_DOWN.
            if(qrcodeUname.startsWith("http")){
                MFImageHelper.setImageView(qrcodeUname, iv_qrcode, R.drawable.default_pic);
            }else {
                MFImageHelper.setImageView(CommConstants.URL_DOWN + qrcodeUname, iv_qrcode, R.drawable.default_pic);
            }
            iv_qrcode.setVisibility(View.VISIBLE);
            iv_delete.setVisibility(View.VISIBLE);
            tv_qrcode.setVisibility(View.GONE);
        }else {
            tv_qrcode.setVisibility(View.VISIBLE);
            iv_qrcode.setVisibility(View.GONE);
            iv_delete.setVisibility(View.GONE);
        }

        dpName = bdoActivityMo.getDpName();
        userNum = bdoActivityMo.getUserCount();
        setDpNum();
        selectOfficeIds = bdoActivityMo.getSelectOfficeIds();
        selectLevels = bdoActivityMo.getSelectLevels();

        etActivityTitle.setText(bdoActivityMo.getTitle());
        etActivityAddressDetail.setText(bdoActivityMo.getAddressDetail());
        tvActivityTime.setText(bdoActivityMo.getActiveDateStart());
        tvActivityEndTime.setText(bdoActivityMo.getActiveDateEnd());
        tvActivityLastTime.setText(bdoActivityMo.getRegisterCutDate());
        etActivityCount.setText(String.valueOf(bdoActivityMo.getMaxUserCount()));
        tvActivityDp.setText(dpName);
        // A positive random count ticks the checkbox and shows its row. Zero leaves both as the
        // layout has them, while the field still shows 0.
        int randomUserCount = bdoActivityMo.getRandomUserCount();
        if (randomUserCount > 0){
            cbRandomCount.setChecked(true);
            rlRandomCount.setVisibility(View.VISIBLE);
        }
        etActivityRandomCount.setText(String.valueOf(randomUserCount));
        etActivityDetail.setText(bdoActivityMo.getContent());

        macAddress = bdoActivityMo.getMacAddress();
        // For wifi sign-in, the stored list is split on ';' into one prefilled row per address.
        // For example, "a;b" gives rows a and b plus one blank row to reach MAC_ADDRESS_SIZE. An
        // empty list gives three blank rows.
        if ("M".equals(bdoActivityMo.getSignInType())){
            if (!TextUtils.isEmpty(macAddress)){
                String[] macs = macAddress.split(";");
                List<String> arrayList = new ArrayList<String>(Arrays.asList(macs));
                int size = arrayList.size();
                // Only shorter lists are padded, so four stored addresses give four rows and no
                // blank one.
                if (size < MAC_ADDRESS_SIZE) {
                    for (int i=0; i<MAC_ADDRESS_SIZE - size; i++) {
                        arrayList.add("");
                    }
                }
                for (String macStr : arrayList) {
                    // Each row is built the same way as in addMacAddress but prefilled, and its
                    // delete button removes only that row.
                    final View view = mInflater.inflate(R.layout.layout_add_mac_address, llMac, false);
                    final EditText etActivityMac = (EditText) view.findViewById(R.id.et_activity_mac);
                    etActivityMac.setText(macStr);
                    TextView tvMacDel = (TextView) view.findViewById(R.id.tv_mac_del);

                    tvMacDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            llMac.removeView(view);
                        }
                    });
                    llMac.addView(view);
                }

            }else {
                for (int i = 0; i< MAC_ADDRESS_SIZE; i++){
                    addMacAddress();
                }
            }
            // setChecked goes through the rgActivityMac listener once setListener has run, and
            // that listener also updates signInType and MAC visibility.
            rbActivityWifi.setChecked(true);
            llMac.setVisibility(View.VISIBLE);
            tvMacAdd.setVisibility(View.VISIBLE);

        }else if ("Q".equals(bdoActivityMo.getSignInType())){
            rbActivityQuickMark.setChecked(true);
            tvMacAdd.setVisibility(View.GONE);
        }else {
            rbActivityNormal.setChecked(true);
            tvMacAdd.setVisibility(View.GONE);
        }

        // Checkbox i is ticked when the stored string contains the digit i+1. For example, "1,3"
        // ticks the first and third boxes and clears the rest. An empty value leaves the boxes as
        // the layout has them.
        nodifyType = bdoActivityMo.getNotifyType();
        if (StringUtils.notEmpty(nodifyType)){
            for (int i=0;i<ll_notify_type.getChildCount(); i++){
                CheckBox child = (CheckBox) ll_notify_type.getChildAt(i);
                if (nodifyType.contains(String.valueOf(i+1))){
                    child.setChecked(true);
                }else {
                    child.setChecked(false);
                }

            }
        }

        // Drops the default blank row from initView, then adds one row per stored field in the
        // list's order.
        ll_custom_title.removeAllViews();
        List<ExtraField> extraFieldList =  bdoActivityMo.getExtraFieldList();
        for (ExtraField customData : extraFieldList){
            addCustomTitle(customData);
        }
    }

    /**
     * Wires every control. The image, time, picker and address handlers each hide the soft
     * keyboard or start another screen, and the save and submit buttons both go to
     * saveOrSubmitOnclick.
     */
    private void setListener() {
        tvCommonTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDraftDialog();
            }
        });
        // The top tabs switch between the form scroll view and the detail panel, showing exactly
        // one of them.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_1:
                        slMessage.setVisibility(View.VISIBLE);
                        llMessageDetail.setVisibility(View.GONE);
                        break;
                    case R.id.radio_2:
                        slMessage.setVisibility(View.GONE);
                        llMessageDetail.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        });

        // Keeps signInType in step with the sign-in radio. Only wifi shows the MAC rows and the
        // add button, and saveOrSubmitOnclick reads the MAC rows only when wifi is checked.
        rgActivityMac.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_activity_normal:
                        signInType = "N";
                        llMac.setVisibility(View.GONE);
                        tvMacAdd.setVisibility(View.GONE);
                        break;
                    case R.id.rb_activity_quick_mark:
                        signInType = "Q";
                        llMac.setVisibility(View.GONE);
                        tvMacAdd.setVisibility(View.GONE);
                        break;
                    case R.id.rb_activity_wifi:
                        signInType = "M";
                        llMac.setVisibility(View.VISIBLE);
                        tvMacAdd.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        });

        // Looked up here rather than in initView; the QR delete handler and initDate use it, and
        // both run after this point.
        tv_qrcode = findViewById(R.id.tv_update_qrcode);
        // Both QR controls prepare a square crop (scale 1.0) and set type 2, so the upload result
        // is routed to the QR code.
        tv_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 2;
                imageScale = 1.0f;
                mInputMethodManager.hideSoftInputFromWindow(ivPic.getWindowToken(), 0);
                showPicWindow();
            }
        });

        iv_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 2;
                imageScale = 1.0f;
                mInputMethodManager.hideSoftInputFromWindow(ivPic.getWindowToken(), 0);
                showPicWindow();
            }
        });

        // With no picture yet, this opens the source popup for a picture upload (type 1).
        // Otherwise it opens the image viewer on the current picture, and a deletion there comes
        // back as request 33.
        ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
                imageScale = BDOActivitiesActivity.BDO_SCALE;
                mInputMethodManager.hideSoftInputFromWindow(ivPic.getWindowToken(), 0);

                if (TextUtils.isEmpty(avatarUname)){
                    showPicWindow();
                }else {

                    // The viewer gets the single image name, this view's on-screen position and
                    // size for its opening transition, position 0, and permission to delete.
                    Intent intent = new Intent(BDOCreateActivitiesActivity.this, ImageViewPagerActivity.class);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(avatarUname);
                    intent.putStringArrayListExtra("selectedImgs",list);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    intent.putExtra("locationX", location[0]);
                    intent.putExtra("locationY", location[1]);
                    intent.putExtra("width", v.getWidth());
                    intent.putExtra("height", v.getHeight());
                    intent.putExtra("postion",0);
                    intent.putExtra("CanDelete",true);
                    startActivityForResult(intent,33);
                    // Passing 0 for both animations turns off the default activity transition, so
                    // only the viewer's own animation is shown.
                    overridePendingTransition(0, 0);

                }
            }
        });

        // Only shows or hides the random-count row; the count is sent only while the box is
        // ticked, and otherwise randomUserCount is 0.
        cbRandomCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    rlRandomCount.setVisibility(View.VISIBLE);
                }else {
                    rlRandomCount.setVisibility(View.GONE);
                }

            }
        });

        tvActivityTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputMethodManager.hideSoftInputFromWindow(tvActivityTime.getWindowToken(), 0);
                // The picker allows times from now up to 20 years ahead, with year to minute
                // columns and no seconds. getTime writes the choice in the same "yyyy-MM-dd HH:mm"
                // pattern that saveOrSubmitOnclick parses.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 20);
                TimePickerView pvTime = new TimePickerBuilder(BDOCreateActivitiesActivity.this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        tvActivityTime.setText(getTime(date));
                    }
                })
                        .setType(new boolean[]{true, true, true, true, true, false})
                        .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                        .setLabel("年", "月", "日", "时", "分", "")
                        .setRangDate(Calendar.getInstance(), calendar)//起始终止年月日设定
                        .build();
                pvTime.show();
            }
        });

        tvActivityEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker setup as the start time, for the activity end time.
                mInputMethodManager.hideSoftInputFromWindow(tvActivityTime.getWindowToken(), 0);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 20);
                TimePickerView pvTime = new TimePickerBuilder(BDOCreateActivitiesActivity.this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        tvActivityEndTime.setText(getTime(date));
                    }
                })
                        .setType(new boolean[]{true, true, true, true, true, false})
                        .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                        .setLabel("年", "月", "日", "时", "分", "")
                        .setRangDate(Calendar.getInstance(), calendar)//起始终止年月日设定
                        .build();
                pvTime.show();
            }
        });

        tvActivityLastTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker setup, for the registration cut-off time.
                mInputMethodManager.hideSoftInputFromWindow(tvActivityLastTime.getWindowToken(), 0);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 20);
                TimePickerView pvTime = new TimePickerBuilder(BDOCreateActivitiesActivity.this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        tvActivityLastTime.setText(getTime(date));
                    }
                })
                        .setType(new boolean[]{true, true, true, true, true, false})
                        .isCenterLabel(true) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                        .setLabel("年", "月", "日", "时", "分", "")
                        .setRangDate(Calendar.getInstance(), calendar)//起始终止年月日设定
                        .build();
                pvTime.show();
            }
        });

        tvActivityDp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the organisation picker with GET_DP_REQUEST_CODE. Its result fills the
                // participant label, userIds, userNum, selectOfficeIds and selectLevels.
                Intent intent = new Intent();
                intent.putExtra("TITLE", getString(R.string.my_activities_participant));
                intent.putExtra("ACTION", BdoManage.BDO_ACTIVITY);
                BaseApplication application = (BaseApplication) getApplication();
                application.getUIController().onIMOrgClickListener(BDOCreateActivitiesActivity.this, intent, GET_DP_REQUEST_CODE);

            }
        });

        tvMacAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMacAddress();
            }
        });

        // The address field is not typed into; it opens the map picker once location permission is
        // granted.
        etActivityAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocation();
            }
        });


        // Save and submit share one handler; saveOrSubmitOnclick tells them apart by the clicked
        // view's id.
        findViewById(R.id.tv_activity_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrSubmitOnclick(v);
            }
        });

        tv_activity_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrSubmitOnclick(v);

            }
        });


    }

    /**
     * Creates a new popup on each call and shows it at the bottom centre; itemsOnClick handles its
     * buttons.
     */
    private void showPicWindow(){
        //实例化SelectPicPopup
        popWindow = new SelectPicPopup(BDOCreateActivitiesActivity.this, itemsOnClick);
        //显示窗口
        popWindow.showAtLocation(ivPic, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
    }

    /**
     * Appends one empty MAC row whose delete button removes that same row; the number of rows has
     * no upper limit.
     */
    private void addMacAddress(){
        final View view = mInflater.inflate(R.layout.layout_add_mac_address, llMac, false);
        TextView tvMacDel = (TextView) view.findViewById(R.id.tv_mac_del);

        tvMacDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMac.removeView(view);
            }
        });
        llMac.addView(view);
    }

    /**
     * Adds a blank custom-field row with the second radio (not required) preselected, so a new
     * field is sent with required 0 unless changed.
     */
    public void addCustomTitle(View customDataView){

        final View view = mInflater.inflate(R.layout.layout_add_custom_title, ll_custom_title, false);
        TextView tvMacDel = (TextView) view.findViewById(R.id.tv_custom_title_del);

        tvMacDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_custom_title.removeView(view);
            }
        });
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg_activity_custom);
        rg.check(rg.getChildAt(1).getId());
        ll_custom_title.addView(view);
        // Posting the scroll lets the new row be laid out first, so fullScroll reaches the real
        // bottom of the form.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                slMessage.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Rebuilds one stored field: the name is prefilled and the field id is kept as the EditText
     * tag, so saving sends the same id back. required == 1 selects the first radio, and any other
     * value selects the second.
     */
    public void addCustomTitle(ExtraField customData){

        final View view = mInflater.inflate(R.layout.layout_add_custom_title, llMac, false);
        TextView tvMacDel = (TextView) view.findViewById(R.id.tv_custom_title_del);

        tvMacDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_custom_title.removeView(view);
            }
        });
        EditText editText = (EditText) view.findViewById(R.id.et_custom_title_field_name);
        editText.setText(customData.getFieldName());
        editText.setTag(customData.getId());
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg_activity_custom);

        if (customData.getRequired() == 1){
            rg.check(rg.getChildAt(0).getId());
        }else {
            rg.check(rg.getChildAt(1).getId());
        }

        ll_custom_title.addView(view);

    }

    /**
     * Asks for confirmation first; only the confirm button calls deleteDraft, and both buttons
     * close the dialog.
     */
    private void showDeleteDraftDialog(){
        final CusDialog dialogUtil = new CusDialog(this);
        dialogUtil.showCustomDialog();
        dialogUtil.setWebDialog(getString(R.string.my_activity_del_draft_tip));
        dialogUtil.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteDraft();
                dialogUtil.dismiss();
            }
        });
        dialogUtil.setCancleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialogUtil.dismiss();
            }
        });
    }

    /**
     * 删除草稿
     */
    private void deleteDraft() {
        // Posts the activity id to the draft delete endpoint. On success it returns RESULT_OK and
        // closes the screen; on failure it stays open.
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        OkHttpUtils
                .postWithToken()
                .url(CommConstants.URL_ACTIVITY_DELETE_DRAFT)
                .addParams("activityId", activityId)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        // The error message is parsed as JSON and its message field is shown. A
                        // message that is not JSON throws into the catch, which shows the generic
                        // delete failure text.
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                        String error = e.getMessage();
                        try {
                            JSONObject object = JSON.parseObject(error);
                            if (object.getString("message") != null) {
                                ToastUtils.showToast(context, object.getString("message"));
                            } else {
                                ToastUtils.showToast(context, getString(R.string.my_activity_del_fail));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ToastUtils.showToast(context, getString(R.string.my_activity_del_fail));
                        }
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {

                        BaseModel bdoBasemodel = JSON.parseObject(response, BaseModel.class);

                        if (bdoBasemodel.isOk()) {
                            ToastUtils.showToast(context, getString(R.string.my_activity_del_success));
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(context, getString(R.string.my_activity_del_fail));
                        }
                        DialogUtils.getInstants().dismiss();
                    }
                });
    }

    /**
     * Reads all fields, runs the checks both actions share, builds the request body, and then
     * either posts a save right away or runs the extra submit checks first. Every early return
     * clears isLoading.
     */
    public void saveOrSubmitOnclick(View view){

        if (isLoading){
            return;
        }
        isLoading = true;
        String activityTitle = etActivityTitle.getText().toString();
        String etActAddressDetail = etActivityAddressDetail.getText().toString();
        String strActivityTime = tvActivityTime.getText().toString();
        String strActivityEndTime = tvActivityEndTime.getText().toString();
        String strActivityLastTime = tvActivityLastTime.getText().toString();
        String etActivityJoinCount = etActivityCount.getText().toString();
        String etActivityRandomJoinCount = etActivityRandomCount.getText().toString();
        String strActivityDp = tvActivityDp.getText().toString();
        String strActivityDetail = etActivityDetail.getText().toString();
        int activityJoinCount = 0;
        int activityRandomJoinCount = 0;
        // An empty count field counts as 0, so the random-count check compares against 0 when no
        // maximum is given.
        if (!TextUtils.isEmpty(etActivityJoinCount)){
            activityJoinCount = Integer.parseInt(etActivityJoinCount);
        }

        if (!TextUtils.isEmpty(etActivityRandomJoinCount)){
            activityRandomJoinCount = Integer.parseInt(etActivityRandomJoinCount);
        }

        // The random count cannot exceed the maximum. For example, a maximum of 10 with a random
        // count of 12 is rejected, while 8 passes. This is checked only while the box is ticked.
        if (cbRandomCount.isChecked()){
            if (activityRandomJoinCount > activityJoinCount){
                ToastUtils.showToast(context, getString(R.string.my_activity_error_count));
                isLoading = false;
                return;
            }
        }

        StringBuilder buffer = new StringBuilder();
        // Each non-empty, trimmed row must pass isValidMacAddress. Valid rows are joined with ';'
        // and the trailing separator is removed, so rows a, empty, b give "a;b;" and then "a;b".
        // With no valid rows, or any sign-in type other than wifi, the value is empty.
        if (rbActivityWifi.isChecked()){
            for (int i = 0; i < llMac.getChildCount(); i++) {
                String str = ((EditText) llMac.getChildAt(i).findViewById(R.id.et_activity_mac)).getText().toString().trim();
                if (!TextUtils.isEmpty(str)) {
                    if (!ActivityUtils.isValidMacAddress(str)){
                        ToastUtils.showToast(context, getString(R.string.my_activity_error_mac));
                        isLoading = false;
                        return;
                    }
                    buffer.append(str).append(";");
                }
            }
            if (!TextUtils.isEmpty(buffer)){
                // 去掉末尾的分号
                macAddress = buffer.delete(buffer.length() - 1, buffer.length()).toString();
            }else {
                macAddress = "";
            }
        }else {
            macAddress = "";
        }

        JSONObject jsonObject = new JSONObject();
        try {

            if (!TextUtils.isEmpty(activityId)){
                jsonObject.put("id",activityId);
            }
            jsonObject.put("title", activityTitle);
            jsonObject.put("activeDateStart", strActivityTime);
            jsonObject.put("activeDateEnd", strActivityEndTime);
            jsonObject.put("picture", avatarUname);
            jsonObject.put("qrCodeUrl", qrcodeUname);
            jsonObject.put("content", strActivityDetail);
            jsonObject.put("addressDetail", etActAddressDetail);
            // Checkbox i adds i+1 followed by a comma, so ticking the first and third boxes gives
            // "1,3,".
            nodifyType = "";
            for (int i=0; i<ll_notify_type.getChildCount(); i++){
                CheckBox checkbox = (CheckBox) ll_notify_type.getChildAt(i);
                if (checkbox.isChecked()){
                    nodifyType += String.valueOf(i+1)+",";
                }
            }
            // The last comma is cut off, giving "1,3". With no box ticked the string is empty,
            // substring(0,-1) throws, and notifyType is left out of the body; a submit is then
            // refused by the empty nodifyType check below.
            try {
                jsonObject.put("notifyType", nodifyType.substring(0,nodifyType.length()-1));
            }catch (Exception e){
                e.printStackTrace();
            }
            // Coordinates come from the map picker, otherwise from the loaded record when positive.
            if (bdoActivityMo != null && bdoActivityMo.getPositionX()>0){
                jsonObject.put("positionX", bdoActivityMo.getPositionX());
            }
            if (bdoActivityMo != null && bdoActivityMo.getPositionY()>0){
                jsonObject.put("positionY", bdoActivityMo.getPositionY());
            }
            if (curLatLng != null){
                jsonObject.put("addressDesc", etActivityAddress.getText().toString());
                jsonObject.put("positionX", curLatLng.latitude);
                jsonObject.put("positionY", curLatLng.longitude);
            }

            jsonObject.put("registerCutDate", strActivityLastTime);
            jsonObject.put("maxUserCount", activityJoinCount);
            jsonObject.put("randomUserCount", cbRandomCount.isChecked() ? activityRandomJoinCount : 0);
            // Stays null for a new record until the participant picker returns.
            jsonObject.put("userIds", userIds);
            jsonObject.put("dpName", strActivityDp);
            jsonObject.put("selectOfficeIds", selectOfficeIds);
            jsonObject.put("selectLevels", selectLevels);
            jsonObject.put("signInType", signInType);
            jsonObject.put("macAddress", macAddress);
            JSONArray jsonArray = new JSONArray();
            JSONObject object = null;
            // Rows with a blank name are skipped, but sort still uses the row's position in the
            // layout. For example, three rows with a blank middle row are sent with sorts 1 and 3.
            for (int i=0; i<ll_custom_title.getChildCount(); i++){
                View customTitleView = ll_custom_title.getChildAt(i);
                EditText etCustomTitleName = (EditText) customTitleView.findViewById(R.id.et_custom_title_field_name);
                RadioGroup rg_custom_title = (RadioGroup) customTitleView.findViewById(R.id.rg_activity_custom);
                String customName = etCustomTitleName.getText().toString().trim();

                if (StringUtils.notEmpty(customName)) {
                    object = new JSONObject();
                    object.put("fieldName", customName);
                    // A row added by the user has no tag, so its id is null; a rebuilt stored row
                    // sends its original id.
                    object.put("id", etCustomTitleName.getTag());
                    switch (rg_custom_title.getCheckedRadioButtonId()){
                        case R.id.rb_yes:
                            object.put("required", 1);
                            break;
                        case R.id.rb_no:
                            object.put("required", 0);
                            break;
                    }

                    object.put("sort", i+1);
                    jsonArray.add(object);
                }
            }
            jsonObject.put("extraFieldList", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
            isLoading = false;
        }

        // The body is serialized before the checks below; a failed check only throws it away.
        String json = JSON.toJSONString(jsonObject);
        if (TextUtils.isEmpty(activityTitle)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_title));
            isLoading = false;
            return;
        }

        // Title and address detail may each be at most 64 characters, checked with String.length.
        if (activityTitle.length()>64){
            ToastUtils.showToast(context, getString(R.string.my_activity_error_title_length));
            isLoading = false;
            return;
        }

        if (etActAddressDetail.length()>64){
            ToastUtils.showToast(context, getString(R.string.my_activity_error_address_length));
            isLoading = false;
            return;
        }

        // A save needs only a non-empty title within the length limits; it returns here, and
        // isLoading is cleared by the request's callbacks.
        if (view.getId() == R.id.tv_activity_save) {
            saveOrSubmitActivity(json, CommConstants.URL_ACTIVITY_SAVE);
            return;
        }

        // Submit-only checks, in order: picture, address detail, the three times, time order,
        // maximum count, participants, notify type and content. The first failure shows its
        // message and stops.
        if (TextUtils.isEmpty(avatarUname)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_pic));
            isLoading = false;
            return;
        }

        if (TextUtils.isEmpty(etActAddressDetail)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_address));
            isLoading = false;
            return;
        }

        if (TextUtils.isEmpty(strActivityTime)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_start_time));
            isLoading = false;
            return;
        }
        if (TextUtils.isEmpty(strActivityEndTime)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_end_time));
            isLoading = false;
            return;
        }
        if (TextUtils.isEmpty(strActivityLastTime)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_last_time));
            isLoading = false;
            return;
        }
        // startTime is the activity start, endTime is the registration cut-off, activeTime is the
        // activity end, and curTime is now truncated to the minute.
        long startTime = DateUtils.str2Date(strActivityTime, "yyyy-MM-dd HH:mm").getTime();
        long endTime = DateUtils.str2Date(strActivityLastTime, "yyyy-MM-dd HH:mm").getTime();
        long activeTime = DateUtils.str2Date(strActivityEndTime, "yyyy-MM-dd HH:mm").getTime();
        long curTime = DateUtils.str2Date(DateUtils.getCurDateStr("yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm").getTime();
        // The end must be strictly after the start. For example, a start at 09:00 and an end at
        // 09:00 on the same day is rejected.
        if (activeTime <= startTime){
            ToastUtils.showToast(context, getString(R.string.my_activity_error_time1));
            isLoading = false;
            return;
        }
        // Registration must close no later than the start, so a cut-off at 10:00 for a 09:00 start
        // is rejected, while 09:00 for 09:00 passes.
        if (startTime < endTime){
            ToastUtils.showToast(context, getString(R.string.my_activity_error_time));
            isLoading = false;
            return;
        }
        // The cut-off may not be earlier than the current minute; a cut-off equal to the current
        // minute passes.
        if (endTime < curTime){
            ToastUtils.showToast(context, getString(R.string.my_activity_error_time2));
            isLoading = false;
            return;
        }
        if (TextUtils.isEmpty(etActivityJoinCount)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_count));
            isLoading = false;
            return;
        }
        if (TextUtils.isEmpty(strActivityDp)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_dp));
            isLoading = false;
            return;
        }
        if (TextUtils.isEmpty(nodifyType)) {
            ToastUtils.showToast(context, "请选择通知方式");
            isLoading = false;
            return;
        }
        if (TextUtils.isEmpty(strActivityDetail)) {
            ToastUtils.showToast(context, getString(R.string.my_activity_empty_content));
            isLoading = false;
            return;
        }

        // Only the submit button reaches this point, because the save button returned earlier. Any
        // other view just clears isLoading.
        if (view.getId() == R.id.tv_activity_submit) {
            saveOrSubmitActivity(json, CommConstants.URL_ACTIVITY_SUBMIT);
        }else {
            isLoading = false;
        }

    }

    /**
     * Produces the same "yyyy-MM-dd HH:mm" pattern that the submit checks parse, for example 09:05
     * on the chosen day.
     */
    public String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Posts the JSON body with the token to either the save or the submit URL. Both callbacks
     * clear isLoading and dismiss the loading dialog, and the URL decides which success or failure
     * text is shown.
     */
    private void saveOrSubmitActivity(String jsonString, final String url){

        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        MediaType type = MediaType.parse("application/json;charset=utf-8");
        // The read timeout is 10 × 60 × 1000 = 600000 ms, which is ten minutes.
        OkHttpUtils
                .postStringWithToken()
                .mediaType(type)
                .url(url)
                .content(jsonString)
                .build()
                .readTimeOut(10 * 60 * 1000).execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                isLoading = false;
                e.printStackTrace();
                DialogUtils.getInstants().dismiss();
                String error = e.getMessage();
                // A JSON error with a message shows that message; JSON without one shows nothing.
                // A message that is not JSON falls into the catch, which shows the submit or save
                // failure text.
                try {
                    JSONObject object = JSON.parseObject(error);
                    if (object.getString("message") != null) {
                        ToastUtils.showToast(context, object.getString("message"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (url.equals(CommConstants.URL_ACTIVITY_SUBMIT)){
                        ToastUtils.showToast(context, getString(R.string.my_activity_create_failed));
                    }else {
                        ToastUtils.showToast(context, getString(R.string.save_failed));
                    }

                }
            }

            @Override
            public void onResponse(String response) throws JSONException {
                isLoading = false;
                DialogUtils.getInstants().dismiss();
                BaseModel model = JSONObject.parseObject(response, BaseModel.class);
                if (model != null){
                    if(model.isOk()){
                        // On success the returned object is parsed as a record. Either way the
                        // screen returns RESULT_OK and closes, and a refusal from the server shows
                        // its value text and keeps the form open.
                        BDOActivityMo bdoActivityMo =  JSONObject.parseObject(JSON.toJSONString(model.getObjValue()),
                                BDOActivityMo.class);
                        if (url.equals(CommConstants.URL_ACTIVITY_SUBMIT)){
                            ToastUtils.showToast(context, getString(R.string.my_activity_create_success));
                        }else {
                            ToastUtils.showToast(context, getString(R.string.save_succeed));
                            // A save keeps the id the server assigned, before the screen closes.
                            activityId = bdoActivityMo.getId();
                        }
                        setResult(RESULT_OK);

                        finish();
                    }else{
                        ToastUtils.showToast(context, model.getValue());
                    }
                }
            }
        });
    }

    /**
     * Fetches the full record by activityId with the token. On success it stores the record and
     * its userIds and calls initDate. A failure only dismisses the dialog and leaves the form
     * blank.
     */
    private void getUserIds() {
        DialogUtils.getInstants().showLoadingDialog(context, getString(R.string.loading), true);
        OkHttpUtils
                .getWithToken()
                .url(CommConstants.URL_ACTIVITY_RETRIVE)
                .addParams("activityId", activityId)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        DialogUtils.getInstants().dismiss();
                    }

                    @Override
                    public void onResponse(String response) throws JSONException {
                        DialogUtils.getInstants().dismiss();
                        BaseModel bdoBasemodel = JSON.parseObject(response, BaseModel.class);
                        if(bdoBasemodel.isOk()){
                            Object object =  bdoBasemodel.getObjValue();
                            // The objValue is serialized back to JSON and parsed as a record, so
                            // the record's field names must match the server's keys.
                            bdoActivityMo =  JSON.parseObject(JSON.toJSONString(object),
                                    BDOActivityMo.class);
                            if(bdoActivityMo != null){
                                userIds = bdoActivityMo.getUserIds();
                                initDate();
                            }
                        }
                    }
                });
    }

    /**
     * A positive count fills the my_people format, so 12 gives that text with "12" inserted; zero
     * or less clears the label.
     */
    private void setDpNum() {
        if (userNum > 0){
            tv_activity_dp_num.setText(String.format(getString(R.string.my_people), String.valueOf(userNum)));
        }else {
            tv_activity_dp_num.setText("");
        }
    }

    /**
     * Request codes: 1 is a gallery pick, 2 is a camera capture, 3 is the clipped image, 33 is the
     * image viewer, and GET_DP_REQUEST_CODE and GET_ADDRESS_REQUEST_CODE are the two pickers.
     * Codes 1 and 2 both go on to the clip screen with imageScale, and its result comes back as 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // The picked content URI is turned into a file path for the clip screen; a
                // cancelled pick returns null data and does nothing.
                if (data != null) {
                    Uri URI = data.getData();
                    String fileStr = FileUtils.getPath(this, URI);
                    startActivityForResult(new Intent(this, ClipImageActivity.class)
                            .putExtra("takePicturePath", fileStr)
                            .putExtra("scale", imageScale), 3);
                }
                break;
            case 2:
                //修改时，生成文件
                currentTime = DateUtils.date2Str(new Date(), "yyyyMMddHHmmss");
                if (StringUtils.empty(currentTime)) {
                    return;
                }
                boolean copyResult = FileUtils.copyFile(CommConstants.SD_CARD + "/temp.jpg"
                        , CommConstants.SD_CARD_IMPICTURES + currentTime + ".jpg");
                // The temporary photo is deleted whether or not the copy succeeded; after a failed
                // copy nothing is cropped.
                new File(CommConstants.SD_CARD + "/temp.jpg").delete();
                if (copyResult) {
                    String fileStr = CommConstants.SD_CARD_IMPICTURES + currentTime + ".jpg";
                    startActivityForResult(new Intent(this, ClipImageActivity.class)
                            .putExtra("takePicturePath", fileStr)
                            .putExtra("scale", imageScale), 3);
                    PicUtils.scanImages(this, fileStr);
                }
                break;
            case 3:
                // A clipped path starts an upload for the current type; an empty path shows the
                // no-permission message.
                if (data != null) {
                    takePicturePath = data.getStringExtra("takePicturePath");
                    if(StringUtils.notEmpty(takePicturePath)){
                        progressDialogUtil.showLoadingDialog(this, getString(R.string.uploading) ,false);
                        toUploadFile(takePicturePath,type);
                    }else {
                        ToastUtils.showToast(this,"图片没有权限");
                    }
                }
                break;
            // Replaces the participant label, userIds, userNum and the office and level selections
            // with the picker's result.
            case GET_DP_REQUEST_CODE:
                if (data != null) {
                    String activityDp = data.getStringExtra("activityDp");
                    tvActivityDp.setText(activityDp);
                    ArrayList<String> arrayList = data.getStringArrayListExtra("activityUser");
                    userIds = arrayList.toArray(new String[arrayList.size()]);
                    userNum = data.getIntExtra("userNum",0);
                    setDpNum();
                    selectOfficeIds = data.getStringExtra("activityOrg");
                    selectLevels = data.getStringExtra("selectLevels");
                }
                break;
            case GET_ADDRESS_REQUEST_CODE:
                if (data != null) {
                    String address = data.getStringExtra("address");
                    // Sent with the address text as addressDesc, positionX and positionY.
                    curLatLng = data.getParcelableExtra("curLatLng");
                    etActivityAddress.setText(address);
                }
                break;
            case 33:
                // RESULT_DELETE means the viewer deleted images. Any non-empty delete list clears
                // the single picture.
                if(ImageViewPagerActivity.RESULT_DELETE == resultCode){
                    Log.v("result", "IMAGEVIEWPAGE_DELETE");
                    List<String> deleteImags = data.getStringArrayListExtra("IMAGEVIEWPAGE_DELETE");
                    if(deleteImags.size()>0){
                        avatarUname = "";
                        ivPic.setImageResource(R.drawable.icon_activity_camera);
                    }
                }
                break;

        }
    }

    /**
     * Uploads the file as the form field "file". The result is handed to mHandler with what =
     * type, so it is applied on the UI thread.
     */
    private void toUploadFile(final String path , final int type){
        File file = new File(path);
        HttpManager.uploadFile(CommConstants.URL_UPLOAD, null, file, "file",
                new ListCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        e.printStackTrace();
                        progressDialogUtil.dismiss();
                        EOPApplication.showToast(BDOCreateActivitiesActivity.this, getString(R.string.picture_upload_failed));
                    }

                    @Override
                    public void onResponse(org.json.JSONArray jsonArray) throws JSONException {
                        // Only a result that StringUtils.notEmpty accepts is forwarded, and the
                        // first element's uName becomes the stored name. Otherwise no message is
                        // sent and the form keeps its previous image. The dialog is dismissed in
                        // both cases.
                        if (StringUtils.notEmpty(jsonArray)){
                            Message message = Message.obtain();
                            message.what = type;
                            message.obj = jsonArray.getJSONObject(0).getString("uName");
                            mHandler.sendMessage(message);
                        }
                        progressDialogUtil.dismiss();
                    }
                });
    }

    /**
     * Applies upload results. The message what matches type: 1 stores the picture name and shows
     * the placeholder, and 2 stores the QR name and loads it from URL_DOWN. Any other value shows
     * the upload failure text.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_AVATAR_SUCCESS_CODE:
                    try {
                        avatarUname = (String) msg.obj;
                        ivPic.setImageResource(R.drawable.icon_activity_pic);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialogUtil.dismiss();
                        EOPApplication.showToast(BDOCreateActivitiesActivity.this, getString(R.string.picture_upload_failed));
                    } finally {
                        // The clipped temporary file is removed after each handled result, even
                        // when storing the result threw.
                        File tempFile = new File(takePicturePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    break;
                case UPLOAD_QRCODE_SUCCESS_CODE:
                    try {
                        qrcodeUname = (String) msg.obj;
                        MFImageHelper.setImageView(CommConstants.URL_DOWN+qrcodeUname, iv_qrcode, R.drawable.default_pic);
                        iv_qrcode.setVisibility(View.VISIBLE);
                        iv_delete.setVisibility(View.VISIBLE);
                        tv_qrcode.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialogUtil.dismiss();
                        EOPApplication.showToast(BDOCreateActivitiesActivity.this, getString(R.string.picture_upload_failed));
                    } finally {
                        File tempFile = new File(takePicturePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    break;
                default:
                    progressDialogUtil.dismiss();
                    EOPApplication.showToast(BDOCreateActivitiesActivity.this, getString(R.string.picture_upload_failed));
                    break;
            }
        }
    };

    /**
     * The capture intent is sent only after the camera permission is granted. It writes to
     * imageUri and returns with request code 2.
     */
    PermissionListener cameraPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            //拍照后保存图片
            Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(getImageByCamera, 2);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(BDOCreateActivitiesActivity.this, getString(R.string.camera_permission_tip), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Asks only for the camera permission; the result arrives through cameraPermissionListener.
     */
    public void startCamera() {
        new TedPermission(this)
                .setPermissionListener(cameraPermissionListener)
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

    /**
     * The map picker opens only with location permission, and its address and coordinates come
     * back under GET_ADDRESS_REQUEST_CODE.
     */
    PermissionListener locationPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent(BDOCreateActivitiesActivity.this, BDOMapViewActivity.class);
            startActivityForResult(intent, GET_ADDRESS_REQUEST_CODE);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(BDOCreateActivitiesActivity.this, getString(R.string.location_permission_tip), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Asks for fine and coarse location together, and the map picker opens only when
     * locationPermissionListener reports them granted.
     */
    public void startLocation() {
        new TedPermission(this)
                .setPermissionListener(locationPermissionListener)
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .check();
    }

}
