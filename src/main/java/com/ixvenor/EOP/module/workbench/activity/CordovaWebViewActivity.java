/*
 * Hosts a Cordova web view in an activity. It builds the Cordova engine and plugin list from the
 * app's config, then loads the URL from the intent, adding cookies, headers or a POST body from
 * other extras when they are given. When a page asks for a file, the activity checks camera and
 * storage permissions, opens a chooser offering pickers and the camera, and passes the chosen Uri
 * back through the upload callback the chrome client stored. Page downloads are fetched with the
 * web view's cookies and opened in an external app, with dialogs and toasts driven by messages to
 * a main-thread handler. The activity also implements CordovaInterface and routes activity results
 * to the plugin that asked for them.
 */
package com.ixvenor.EOP.module.workbench.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chongbang.EOP.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.utils.ActivityUtils;
import com.briroza.platform.framework.utils.FileUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.widget.WaterMarkView;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.qrcode.ScanActivity;
import com.ixvenor.EOP.utils.MyCordovaInterfaceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;

public class CordovaWebViewActivity extends BaseActivity implements  CordovaInterface {
    /**
     * When false, the back arrow and back key skip web history, and API "/view/url?url=" links
     * load in place instead of opening a new WebViewActivity. Read from the "viewFlag" extra,
     * default true.
     */
    private boolean viewFlag;
    private String intent_title;
    private WaterMarkView waterView;
    /**
     * Raw "watermark" extra. The watermark stays visible when this is empty or "1", unless the URL
     * contains "time-line".
     */
    private String watermark;
    private RelativeLayout toplayout;
    private TextView topTitle;
    private ImageView topLeft;
    private TextView topClose;
    /**
     * Handler code for the network-error toast. Its value must stay distinct from the private
     * codes below, which use 0 and 3 to 6.
     */
    public static final int ERROR_DOWNLOAD_ATTACHMENT = 2;
    private String moduleId;
    private String headers;
    private String cookie;
    private String urlParameter;
    private SystemWebView systemWebView;
    /**
     * Starts at the "webIndex" extra and is incremented once when a moduleId is present. onDestroy
     * logs module use only when it ends at 1, so only webIndex 0 plus a moduleId triggers the log.
     */
    private int index = 0;
    /**
     * Gates whether onReceivedTitle may write the title bar at all.
     */
    private boolean isSetWebTitle = true;
    private int titleCount = 6;
    private SystemWebViewEngine cordovaWebViewEngine;
    private MySystemWebViewClient webViewClient;
    private CordovaWebViewImpl mWebView;
    private ConfigXmlParser mParser;
    private CordovaPreferences preferences;
    private MyCordovaInterfaceImpl mCordovaInterfaceImpl;
    private ArrayList<PluginEntry> mPluginEntries;


    /**
     * Plugin that receives onActivityResult calls. Set by startActivityForResult(CordovaPlugin,
     * ...) and setActivityResultCallback.
     */
    protected CordovaPlugin mCordovaPlugin;

    /**
     * When a plugin starts an activity for a result, startActivityForResult copies this flag into
     * activityResultKeepRunning and then clears it.
     */
    protected boolean keepRunning = true;
    protected boolean activityResultKeepRunning;
    private String accept;

    /**
     * Pending file-input callbacks. The single-Uri one comes from the legacy openFileChooser hooks
     * and the array one from onShowFileChooser. Each is nulled after it receives a value, since a
     * WebView callback is answered once per request.
     */
    private ValueCallback<Uri> mUploadCallBack;
    private ValueCallback<Uri[]> mUploadCallBackAboveL;
    /**
     * File the camera app is told to write to. onActivityResult falls back to it when the chooser
     * returns no data Uri, which is the case for camera captures.
     */
    private String cameraFilePath;
    //附件下载成功
    private final int ATTACHMENT_DOWNLOAD_END = 0x00;
    /**
     * Message codes handled by mHandler's dispatchMessage, alongside ERROR_DOWNLOAD_ATTACHMENT.
     */
    private final int ADJUST_LAYOUT_FOR_ATTACHMENT = 1;
    private final int SHOW_MY_PROGRESS = 3;
    private final int CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT = 4;
    private final int SHOW_DIALOG_BEFORE_DOWNLOAD = 5;
    private final int SHOW_DIALOG_BEFORE_APKLOAD = 6;
    /**
     * Request code that marks the file chooser's result in onActivityResult. Results with other
     * codes go only to the Cordova plugin routing.
     */
    private static final int FILECHOOSER_RESULTCODE_FOR_INPUT_FILE = 0x1A;
    /**
     * Cached pool created in the constructor and handed to plugins through getThreadPool.
     */
    private final ExecutorService threadPool;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. So dialog and toast work posted here from download callbacks runs on the UI
     * thread, in the order it was sent.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // msg.obj carries the downloaded file's name; the file is then opened from the
                // download directory.
                case ATTACHMENT_DOWNLOAD_END:
                    progressDialogUtil.dismiss();
                    choseThirdPartySoftwareToOpenAttachment((String) msg.obj);
                    break;
                //加载完成dialog关闭,页面还原
                case CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT:
                    progressDialogUtil.dismiss();
                    break;
                //下载前对话框的展现dialog(加载附件)
                case SHOW_DIALOG_BEFORE_DOWNLOAD:
                    progressDialogUtil.showDownLoadingDialog(CordovaWebViewActivity.this, "正在加载附件...", true);
                    break;
                case SHOW_DIALOG_BEFORE_APKLOAD:
                    progressDialogUtil.showDownLoadingDialog(CordovaWebViewActivity.this, "正在下载安装程序...", true);
                    break;
                case ERROR_DOWNLOAD_ATTACHMENT:
                    Toast toast=Toast.makeText(CordovaWebViewActivity.this, "网络连接异常。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the pool at construction so it exists before any plugin can ask for it.
     */
    public CordovaWebViewActivity() {
        threadPool = Executors.newCachedThreadPool();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cordova_web_view);
        // Must come first: it builds the Cordova engine, systemWebView and mWebView, which every
        // later step uses.
        initViews();
        Intent i = getIntent();
        String url = i.getStringExtra("URL");
        watermark = i.getStringExtra("watermark");

        viewFlag = i.getBooleanExtra("viewFlag", true);
        intent_title = getIntent().getStringExtra("title");
        // Example: watermark "0" hides the watermark. null, "" or "1" fall through to the URL
        // test, so "…/time-line/…" hides it and other URLs keep it.
        if (StringUtils.notEmpty(watermark) && !watermark.equals("1")) {
            waterView.setVisibility(View.GONE);
        } else if (url.contains("time-line")) {
            waterView.setVisibility(View.GONE);
        }
        final boolean sao_sao = i.getBooleanExtra("sao-sao", false);
        boolean needTitle = i.getBooleanExtra("needTitle", true);
        if (!needTitle) {
            toplayout.setVisibility(View.GONE);
        }
        moduleId = i.getStringExtra("moduleId");
        // Example: webIndex 0 with moduleId "m1" gives index 1, so the module is logged on
        // destroy. webIndex 1 with a moduleId gives 2 and nothing is logged.
        index = i.getIntExtra("webIndex", 0);
        if (StringUtils.notEmpty(moduleId)) {
            index++;
        }
        // A placeholder title until onReceivedTitle or onPageFinished replaces it.
        if (sao_sao) {
            topTitle.setText(getString(R.string.scan_result));
        } else {
            topTitle.setText(getString(R.string.loading));
        }
        // Stops and clears the fresh engine's history and cache so the first load starts without
        // leftover state. Remote debugging follows the app's debuggable flag.
        mWebView.stopLoading();
        mWebView.clearHistory();
        SystemWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mWebView.clearCache(true);
        // Extends Cordova's chrome client so its default handling stays in place. Every
        // file-chooser hook only stores the callback and starts the permission check; the answer
        // is sent later from onActivityResult or clearUploadMessage.
        WebChromeClient wvcc = new SystemWebChromeClient(cordovaWebViewEngine)  {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title from the intent takes priority over the page's own title.
                if (isSetWebTitle) {
                    try {
                        if (StringUtils.notEmpty(intent_title)) {
                            topTitle.setText(intent_title);
                        } else {
                            topTitle.setText(title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

                        // For Android < 3.0
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                // Leaves accept unchanged, so the chooser uses whatever clearUploadMessage or an
                // earlier request left there.
                mUploadCallBack = valueCallback;
                startCameraAndPhoto();
            }

            @Override
            // For Android  >= 3.0
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadCallBack = valueCallback;
                accept = acceptType;
                startCameraAndPhoto();
            }

            @Override
            //For Android  >= 3.0
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                mUploadCallBack = valueCallback;
                accept = acceptType;
                startCameraAndPhoto();
            }

            //For Android  >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true promises the WebView that this callback will be answered.
                // fileChooserParams is not read, so the chooser's MIME type comes from the accept
                // field.
                mUploadCallBackAboveL = filePathCallback;
                startCameraAndPhoto();
                return true;
            }
        };
        systemWebView.setWebChromeClient(wvcc);

        systemWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Closes any page-loading dialog before the attachment dialog replaces it. A
                // failure in the attachment flow is turned into a queued dismiss.
                progressDialogUtil.dismiss();
                //判断是否为附件
                try {
                    openAttachmentWebView(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = mHandler.obtainMessage();
                    msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
                    mHandler.sendMessage(msg);
                }
            }
        });

        // Stored in fields before loading because webLoadUrl reads cookie and headers from them.
        // The POST branch passes the body bytes straight to postUrl and skips cookie and header
        // injection.
        cookie = i.getStringExtra("cookies");
        headers = i.getStringExtra("headers");
        urlParameter = i.getStringExtra("urlParameter");
        if (StringUtils.notEmpty(urlParameter)) {
            systemWebView.postUrl(url, EncodingUtils.getBytes(urlParameter, "BASE64"));
        } else {
            webLoadUrl(url, systemWebView);
        }
    }



    private String fileLink;

    /**
     * 加载附件webview
     *
     * @param url 附件地址
     */
    private void openAttachmentWebView(String url) {
        Message msg = mHandler.obtainMessage();
        if(url.contains(".apk")){
            msg.what = SHOW_DIALOG_BEFORE_APKLOAD;
        }else {
            msg.what = SHOW_DIALOG_BEFORE_DOWNLOAD;
        }
        mHandler.sendMessage(msg);
        fileLink = url;
        // Checks run in order: an app that can open the file type, mounted external storage, then
        // network. Only when all three pass is the download started.
        if (FileUtils.getInstance().existSoftwareForTheFile(this, fileLink)) {//该类型可以打开
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//没有内存卡
                msg = mHandler.obtainMessage();
                msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
                mHandler.sendMessage(msg);
                Toast.makeText(this, R.string.no_SD, Toast.LENGTH_LONG).show();
                return;
            }
            if (ActivityUtils.isNetAvailable(this)) {

                toDownloadAttachment();
            } else {
                msg = mHandler.obtainMessage();
                msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
                mHandler.sendMessage(msg);
                Toast.makeText(this, R.string.net_error_tip, Toast.LENGTH_SHORT).show();
            }
        } else {//文件暂时无法打开
            msg = mHandler.obtainMessage();
            msg.what = CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT;
            mHandler.sendMessage(msg);
            Toast.makeText(this, R.string.no_office, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 附件下载后调用第三方软件打开
     *
     * @param fileName 下载的附件文件名
     */
    protected void choseThirdPartySoftwareToOpenAttachment(String fileName) {
        // Path is a plain string join of the download directory constant and the name reported by
        // the download callback.
        File file = new File(CommConstants.SD_DOWNLOAD + fileName);
        FileUtils.getInstance().openFile(this, file);
    }

    /**
     * 下载附件
     */
    private void toDownloadAttachment() {
        // Sends the web view's cookies for this URL, so files behind the page's login session can
        // be fetched. onError queues a dismiss and then the error toast; onResponse sends only the
        // file name to the handler.
        OkHttpUtils.getWithToken().url(fileLink).addHeader("Cookie", CookieManager.getInstance().getCookie(fileLink)).build().execute(new FileCallBack(CommConstants.SD_DOWNLOAD, "") {
            @Override
            public void inProgress(float progress, long total) {
            }

            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(CLOSE_MPROGRESS_DIALOG_BEFORE_SHOW_PERCENT);
                mHandler.sendEmptyMessage(ERROR_DOWNLOAD_ATTACHMENT);
            }

            @Override
            public void onResponse(File file) throws JSONException {
                Message msg = mHandler.obtainMessage();
                msg.what = ATTACHMENT_DOWNLOAD_END;
                msg.obj = file.getName();
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls the page's global autoPause function each time the activity pauses.
        mWebView.loadUrl("javascript:autoPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // CookieManager is process-wide, so removing all cookies here also clears them for any
        // other web view in the app.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        if (cordovaWebViewEngine != null) {
            cordovaWebViewEngine.destroy();
        }
        // Cancelling the client's Timer also ends its background thread.
        webViewClient.timer.cancel();
        // The module-use log is sent only for the first screen opened for a module (see index).
        if (StringUtils.notEmpty(moduleId) && index == 1) {
            addUserActionLog(moduleId);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void iniCorodva(){
        systemWebView = (SystemWebView) super.findViewById(R.id.webview);
        cordovaWebViewEngine = new SystemWebViewEngine(systemWebView);
        webViewClient = new MySystemWebViewClient(cordovaWebViewEngine);
        systemWebView.setWebViewClient(webViewClient);
        mWebView = new CordovaWebViewImpl(cordovaWebViewEngine);
        mParser = new ConfigXmlParser();
        mParser.parse(this);
        // 获得配置文件
        preferences = mParser.getPreferences();
        preferences.setPreferencesBundle(this.getIntent().getExtras());
        preferences.set("applicationId", this.context.getPackageName());
        // 创建插件
        mPluginEntries = mParser.getPluginEntries();
        // 启动Cordova引擎
        mParser.parse(this);
        mCordovaInterfaceImpl = new MyCordovaInterfaceImpl(this);
        mWebView.init(mCordovaInterfaceImpl, mParser.getPluginEntries(), preferences);
    }

    private void initViews() {
        waterView = (WaterMarkView) super.findViewById(R.id.waterView);
        iniCorodva();
        // Title-bar views are bound after iniCorodva because both click listeners use
        // systemWebView or mWebView.
        toplayout = (RelativeLayout) super.findViewById(R.id.common_top_layout);
        topTitle = (TextView) super.findViewById(R.id.common_top_title);
        topLeft = (ImageView) super.findViewById(R.id.common_top_img_left);
        topClose = (TextView) super.findViewById(R.id.common_top_close);
        topLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With "isFinish" the back arrow just finishes. Otherwise news-detail pages pop
                // the activity and other pages go through onBackPressed, which tries web history
                // first. Any exception, such as a null URL, falls back to popping the activity.
                boolean isFinish = getIntent().getBooleanExtra("isFinish", false);
                if(isFinish){
                    finish();
                }else {
                    try {
                        if (mWebView.getUrl().contains("eoop/newsDetail")) {
                            EOPApplication.popActivity(CordovaWebViewActivity.this);
                        } else {
                            CordovaWebViewActivity.this.onBackPressed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EOPApplication.popActivity(CordovaWebViewActivity.this);
                    }
                }
            }
        });
        topClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the page clean-up scripts on the view's thread, then unwinds the activity
                // stack to MainActivity.
                systemWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        systemWebView.loadUrl("javascript:window.localStorage[\"returnHome\"] = null;");
                        systemWebView.loadUrl("javascript:removeCanvasCache()");
                    }
                });
                EOPApplication.popActivityToOne(MainActivity.activity);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both conditions are needed. With viewFlag false, back leaves the screen even when the
        // page has history, after asking the page to clear its canvas cache.
        if (systemWebView.canGoBack()&&viewFlag) {
            systemWebView.goBack();
        } else {
            try{
                systemWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        systemWebView.loadUrl("javascript:removeCanvasCache()");
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            super.onBackPressed();
        }
    }


    /**
     * The listener shows the chooser only when both camera and storage access are granted.
     */
    public void startCameraAndPhoto() {
        new TedPermission(this).setPermissionListener(cameraAndPhotoPermissionListener)
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).check();
    }

    PermissionListener cameraAndPhotoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            showFileChooser();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // One toast per denied permission. clearUploadMessage then answers the pending
            // callback with null so the page can ask for a file again.
            for (String permission : deniedPermissions) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    Toast.makeText(CordovaWebViewActivity.this, getString(R.string.camera_permission_tip), Toast.LENGTH_SHORT).show();
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(CordovaWebViewActivity.this, getString(R.string.photo_permission_tip), Toast.LENGTH_SHORT).show();
                }
            }
            clearUploadMessage();
        }
    };

    private void showFileChooser() {
        //获取相机Intent
        Intent cameraIntent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //获取系统图片存储文件
        cameraFilePath = CommConstants.SD_DATA_PIC + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //val是文件的content://路径
            Uri FileUri = FileUtils.getFileUri(context, cameraFilePath);
            //添加uri读取权限,grantUriPermissions是授权
            cameraIntent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent1.putExtra(MediaStore.EXTRA_OUTPUT, FileUri);
        } else {
            cameraIntent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
        }

        //获取图片选择Intent
        Intent cameraIntent2 = new Intent(Intent.ACTION_GET_CONTENT);
        cameraIntent2.addCategory(Intent.CATEGORY_OPENABLE);
        //设置参数
        if (StringUtils.notEmpty(accept)) {
            cameraIntent2.setType(accept);
        } else {
            cameraIntent2.setType("*/*");
        }

        //Chooser
        //可以调用另一个Intent，弹出对话框进行选择
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // EXTRA_INTENT is the main choice and EXTRA_INITIAL_INTENTS adds the camera next to it.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, cameraIntent2);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent1});
        try {
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_INPUT_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 防止多次调用ValueCallback多次导致异常
     */
    private void clearUploadMessage() {
        if (mUploadCallBackAboveL != null) {
            mUploadCallBackAboveL.onReceiveValue(null);
            mUploadCallBackAboveL = null;
        }
        if (mUploadCallBack != null) {
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
        accept = "";
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE_FOR_INPUT_FILE) {
            try {
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
                if (result == null && !TextUtils.isEmpty(cameraFilePath)) {
                    File cameraFile = new File(cameraFilePath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        //将照片同步到图库中
                        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                        sendBroadcast(broadcastIntent);
                    }
                }
                if (result != null){
                    if (mUploadCallBackAboveL != null) {
                        mUploadCallBackAboveL.onReceiveValue(new Uri[]{result});
                        mUploadCallBackAboveL = null;
                        return;
                    }else if (mUploadCallBack != null) {
                        mUploadCallBack.onReceiveValue(result);
                        mUploadCallBack = null;
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //如果上面没有成功，那就设为null
            clearUploadMessage();
        }

        // Non-chooser results, and chooser results that delivered nothing, reach the plugin that
        // requested them and the Cordova interface implementation.
        CordovaPlugin callback = this.mCordovaPlugin;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
        mCordovaInterfaceImpl.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Records which plugin gets the result and saves the current keepRunning state before
        // clearing it for plugin requests.
        this.mCordovaPlugin = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Sets the plugin that receives activity results.
     *
     * @param plugin    the cordova plugin
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.mCordovaPlugin = plugin;
    }

    /**
     * Get the Android activity.
     *
     * @return this activity
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
       // Returns the same pool created in the constructor on every call.
       return threadPool;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    /**
     * Cordova's client with in-app link routing, SSL refusal and a loading dialog around each page
     * load.
     */
    class MySystemWebViewClient extends SystemWebViewClient {
        /**
         * Created with the client; onDestroy cancels it.
         */
        Timer timer = new Timer();
        public MySystemWebViewClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns true on every path, so the WebView never loads a link by itself. API
            // "/view/url?url=" links open a new WebViewActivity with viewFlag false when this
            // screen's viewFlag is set. Other http/https links load in this view, and any other
            // scheme goes to the system, with failures ignored.
            if (url.startsWith(CommConstants.HTTP_API_URL + "/view/url?url=") && viewFlag) {
                Intent i = new Intent(context, WebViewActivity.class);
                i.putExtra("viewFlag", false);
                i.putExtra("URL", url);
                startActivity(i);
            }
            else if (url.startsWith("http://") || url.startsWith("https://")) {
                view.loadUrl(url);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                // Stops and blanks the view after an error, on top of Cordova's own error
                // handling.
                view.stopLoading();
                view.clearView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the load fail for any certificate error.
            handler.cancel(); // 拒绝无效证书
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                // Dismisses first so that redirects or rapid navigation do not stack dialogs.
                progressDialogUtil.dismiss();
                progressDialogUtil.showLoadingDialog(CordovaWebViewActivity.this, getString(R.string.waiting), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                progressDialogUtil.dismiss();
                // Reapplied after each load so the page's own title cannot replace the title from
                // the intent.
                if (StringUtils.notEmpty(intent_title)) {
                    topTitle.setText(intent_title);
                }
                // For API "/view/" pages, runs page-side jQuery to hide the fixed top navbar and
                // remove the body's top padding.
                if (url.contains(CommConstants.HTTP_API_URL + "/view/")) {
                    systemWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:$('.navbar.navbar-inverse.navbar-fixed-top').hide();\n" +
                                    "$('body').css(\"padding-top\",\"0\");");
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }

    /**
     * Sends a token-authenticated POST to the module log endpoint. Example: moduleId "42" gives
     * HTTP_API_URL + "/service/serviceApp/savemodulelog/app/42/1". The response is only logged and
     * errors are only printed.
     */
    private void addUserActionLog(String moduleId) {
        String url = CommConstants.HTTP_API_URL + "/service/serviceApp/savemodulelog/app/" + moduleId + "/" + 1;
        UserInfo user = CommConstants.loginConfig.getmUserInfo();
        JSONObject object = new JSONObject();
        object.put("userId", user.getId());
        object.put("moduleId", moduleId);
        object.put("action", "2");
        String s = JSON.toJSONString(object);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpUtils.postWithToken().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                Log.v("result", response);
            }
        });

    }

    /**
     * Starts ScanActivity without extras and without waiting for a result.
     */
    private void openQrScan() {
        Intent intent = new Intent();
        intent.setClass(this, ScanActivity.class);
        startActivity(intent);
    }


    private void skipUrl(boolean useSystemWebView, String url, String curId) {
        // Appended with "&", so url must already have a query string. Example: "p?a=1" with curId
        // "3" gives "p?a=1&position=3".
        if (StringUtils.notEmpty(curId)) {
            url = url + "&position=" + curId;
        }
        // true hands the URL to an external app through ACTION_VIEW; false loads it in this screen
        // with cookies and headers.
        if (useSystemWebView) {
            Intent selectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(selectIntent);
        } else {
            webLoadUrl(url, systemWebView);
        }
    }

    private void webLoadUrl(String url, WebView command) {
        // The cookie extra is a JSON object, and each key/value becomes one cookie for url.
        // Example: {"sid":"abc","lang":"zh"} sets "sid=abc" and "lang=zh". flush writes them to
        // storage before the load. A parse error only skips the cookies.
        if (!TextUtils.isEmpty(cookie)) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            //设置支持Cookie
            cookieManager.setAcceptCookie(true);
            try {
                JSONObject object = JSONObject.parseObject(cookie);
                for (String key : object.keySet()) {
                    String cookieString = key + "=" + object.getString(key);
                    cookieManager.setCookie(url, cookieString);
                }
                CookieManager.getInstance().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.v("url", url);
        // The headers extra is a JSON map of strings. Headers passed to loadUrl go only with this
        // first request, not with later navigation.
        if (!TextUtils.isEmpty(headers)) {
            HashMap<String, String> map = new Gson().fromJson(headers, new TypeToken<HashMap<String, String>>() {
            }.getType());
            command.loadUrl(url, map);
        } else {
            command.loadUrl(url);
        }

        // Only for portal URLs: after every layout change of the window, native views whose text
        // contains either of the two searched words are hidden. Views added later are caught on
        // the next layout pass.
        if (url.startsWith(CommConstants.CHANNEL_PORTAL + "/")) {
            getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    ArrayList<View> arrayList = new ArrayList<View>();
                    getWindow().getDecorView().findViewsWithText(arrayList, "下载", View.FIND_VIEWS_WITH_TEXT);
                    getWindow().getDecorView().findViewsWithText(arrayList, "缓存", View.FIND_VIEWS_WITH_TEXT);
                    // 隐藏包含“下载”“缓存”文字的控件
                    if (arrayList.size() > 0) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            arrayList.get(i).setVisibility(View.GONE);
                        }
                    }

                }
            });
        }
    }

}
