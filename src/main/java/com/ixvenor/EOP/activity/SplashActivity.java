/*
 * Runs the app's launch screen: it decides whether to show the guide pages, shows a cached splash
 * video or image from the server, and then moves on to the token check. goNext reads the stored
 * flags, sets the tour flag again after an app upgrade, and inflates one pager page per drawable
 * pair. getSplashPic fetches the splash details and either plays a cached file or starts a
 * download for the next launch. Every route ends in completeVideo, which posts completeRunnable on
 * mHandler after a delay and may show a counting skip button. LoginReceiver closes the screen and
 * opens login when a login-done broadcast reports a nonzero result.
 */
package com.ixvenor.EOP.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chongbang.EOP.R;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.BaseModel;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.ActivityUtils;
import com.briroza.platform.framework.utils.FileUtils;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.view.pageIndicator.MyPageIndicator;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.module.qrcode.InputCodeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;

import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends BaseActivity {

    /**
     * Read from the "isshowtour" preference (default true) and forced to true in memory when the
     * installed version is newer than the stored one.
     */
    private boolean isShowTour = false;
    private MyPageIndicator mIndicator;
    private ViewPager viewPager;
    private VideoView vv_splash;
    private GifImageView frame;
    private Button skip_btn;
    /**
     * imageIds1 and imageIds2 are parallel lists indexed by pager position, and they must stay the
     * same size as mListViews because the adapter reads all three by the same index.
     */
    private List<Integer> imageIds1 = new ArrayList<>();
    private List<Integer> imageIds2 = new ArrayList<>();
    private List<View> mListViews = new ArrayList<>();
    /**
     * Seconds left on the skip button; the Timer thread decrements it while the UI thread reads it
     * to set the text.
     */
    int countDown;
    private Timer timer;
    private LoginReceiver loginReceiver;

    /**
     * Clears "show_video" and moves on to checkToken; completeVideo removes any pending copy
     * before posting, so only the most recent delay counts.
     */
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            MFSPHelper.setBoolean("show_video", false);
            checkToken();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FileUtils();
        goNext();

        IntentFilter intentFilter = new IntentFilter("action.login.done");
        loginReceiver = new LoginReceiver();
        // The receiver is registered even when goNext finished the activity early, which keeps the
        // unregisterReceiver call in onDestroy balanced.
        registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 是否显示了引导页
    @Override
    protected boolean isShowGuidePage() {
        // completeVideo also calls this, so each such call with the tour on attaches a fresh
        // adapter over the same page views.
        if (isShowTour) {
            FrameViewsAdapter topNewsAdapter = new FrameViewsAdapter(mListViews);
            viewPager.setAdapter(topNewsAdapter);
            mIndicator.setViewPager(viewPager);
        }
        return isShowTour;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
        // Cancelling stops the countdown task from posting text updates after the screen is gone.
        if (timer != null) timer.cancel();
    };

    private void goNext() {
        // When the launch only brought an existing task to the front, this instance closes at once
        // and none of the setup below runs.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        CommConstants.IS_RUNNING = true;
        isShowTour = MFSPHelper.getBoolean("isshowtour", true);
        isShowVerification = MFSPHelper.getBoolean("isShowVerification", true);
        try {
            // Example: installed versionCode 12 against stored 11 turns the tour on and writes
            // true to the "isShowVerification" preference; the isShowVerification field keeps the
            // value read above.
            int nowversion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            int originalversion = MFSPHelper.getInteger("originalversion");
            // 检测app是否升级了新版本，如果是，则重新弹出引导页
            if (nowversion > originalversion) {
                if (!isShowTour) isShowTour = true;
                if (!isShowVerification) MFSPHelper.setBoolean("isShowVerification", true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the tour decision rests on the stored flags alone.
            e.printStackTrace();
        }

        setContentView(R.layout.activity_splash);
        ((EOPApplication)BaseApplication.getInstance()).getPhoneInfo();

        skip_btn = (Button) findViewById(R.id.skip_btn);
        vv_splash = (VideoView) findViewById(R.id.vv_splash);
        vv_splash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                completeVideo(0);
            }
        });

        frame = (GifImageView) findViewById(R.id.splash_frame);
        // List order sets page order, so the frame_4 pair shows on the first page and the frame_1
        // pair on the last.
        imageIds1.add(R.drawable.frame_4_1);
        imageIds1.add(R.drawable.frame_2_1);
        imageIds1.add(R.drawable.frame_3_1);
        imageIds1.add(R.drawable.frame_1_1);
        imageIds2.add(R.drawable.frame_4_2);
        imageIds2.add(R.drawable.frame_2_2);
        imageIds2.add(R.drawable.frame_3_2);
        imageIds2.add(R.drawable.frame_1_2);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        mIndicator = (MyPageIndicator) findViewById(R.id.indicator);
        // One page is inflated per entry in imageIds1, giving the adapter exactly as many pages as
        // there are image pairs.
        for (int i = 0; i < imageIds1.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_welcome_viewpager_item, null);
            mListViews.add(view);
        }

        // An unset skin type comes back as an empty string and is replaced with "defaultStyle".
        if("".equals(MFSPHelper.getString("skinType"))){
            MFSPHelper.setString("skinType","defaultStyle");
        }
    }
    // 视频播放完成回调
    private void completeVideo(long delayMillis) {
        // Removing first means a skip tap or error that arrives during a pending image delay
        // replaces it instead of causing a second checkToken call.
        mHandler.removeCallbacks(completeRunnable);
        mHandler.postDelayed(completeRunnable, delayMillis);
        if (!isShowGuidePage() || isNeedUpdate) {
            // The cast binds to delayMillis before the division: 5000 gives 5 seconds, while 500
            // or 0 give 0, so no countdown is shown.
            countDown = (int)delayMillis / 1000;
            if (countDown > 0) {
                skip_btn.setVisibility(View.VISIBLE);
                skip_btn.setText(String.format(getString(R.string.count_down), countDown));
                skip_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        completeVideo(0);
                    }
                });
                // The first tick comes after 1 s and then every second. For 3, the text reads 3,
                // 2, 1 and 0, then on the fourth tick countDown is -1, the skip label appears and
                // the timer stops. Text changes go through runOnUiThread because TimerTask runs on
                // a background thread.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        countDown--;
                        if (countDown >= 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        skip_btn.setText(String.format(getString(R.string.count_down), countDown));
                                    }
                                });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    skip_btn.setText(getString(R.string.splash_skip));
                                }
                            });
                            timer.cancel();
                        }
                    }
                }, 1000, 1000);
            }
        }
    }

    @Override
    protected void getSplashPic() {
        // The flag is cleared before the request and set again only once a usable loadingUrl is
        // found, so any failure leaves it false.
        MFSPHelper.setBoolean("show_video", false);
        OkHttpUtils.get().url(CommConstants.URL_LOADING_MSG).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // Each failure path calls completeVideo(0) so that startup always goes on to the
                // token check.
                completeVideo(0);
            }

            @Override
            public void onResponse(String response) throws JSONException {
                if (frame == null) {
                    completeVideo(0);
                    return;
                }
                Log.v("getSplashPic", response);
                BaseModel baseModel = JSON.parseObject(response, BaseModel.class);
                if (baseModel == null||!baseModel.isOk()) {
                    completeVideo(0);
                    return;
                }
                JSONObject jsonObject = (JSONObject)baseModel.getObjValue();
                if(jsonObject == null) {
                    completeVideo(0);
                    return;
                }
                // The activity is already gone, so nothing further is scheduled.
                if (isDestroyed()) return;
                String loadingUrl = jsonObject.getString("loadingUrl");
                if (!StringUtils.notEmpty(loadingUrl)) {
                    completeVideo(0);
                    return;
                }
                if (!loadingUrl.startsWith("http")){
                    loadingUrl = CommConstants.URL_DOWN + loadingUrl;
                }
                // From here on, either a cached file is shown or a download starts.
                MFSPHelper.setBoolean("show_video", true);
                final String loadingType = jsonObject.getString("loadingType");
                final String linkUrl = jsonObject.getString("linkUrl");
                // getIntValue yields 0 when "length" is absent, which makes the image screen
                // continue at once with no countdown.
                final int length = jsonObject.getIntValue("length");
                if ("mp4".equals(loadingType)) {
                    // The preference keyed by the media URL holds the local path that downLoadFile
                    // saved on an earlier launch.
                    File file = new File(MFSPHelper.getString(loadingUrl));
                    if (file.exists()) {
                        // The video gets a skip button but no countdown; the completion listener
                        // set in goNext ends it.
                        skip_btn.setVisibility(View.VISIBLE);
                        skip_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                completeVideo(0);
                            }
                        });
                        vv_splash.setVisibility(View.VISIBLE);
                        vv_splash.setVideoPath(Uri.fromFile(file).toString());
                        vv_splash.start();
                    } else {
                        // Nothing is cached yet, so this launch continues at once and the
                        // downloaded file is used on a later launch.
                        downLoadFile(loadingUrl, CommConstants.SD_DATA_VIDEO);
                    }
                } else {
                    final File file = new File(MFSPHelper.getString(loadingUrl));
                    if (file.exists()) {
                            Glide.with(SplashActivity.this).load(Uri.fromFile(file).toString())
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // Returning false in both callbacks leaves Glide to do its
                                    // normal handling of the target.
                                    completeVideo(0);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model,
                                                               Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                               boolean isFirstResource) {
                                    // Example: length 4 holds the image for 4000 ms and shows a
                                    // countdown from 4.
                                    completeVideo(length * 1000);
                                    return false;
                                }
                            }).into(frame);
                    } else {
                        downLoadFile(loadingUrl, CommConstants.SD_DATA_PIC);
                    }

                }
                if (StringUtils.notEmpty(linkUrl)) {
                    frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isFastClick filters out repeated taps; the link is stored on the
                            // activity before continuing at once.
                            if (!ActivityUtils.isFastClick()) {
                                SplashActivity.this.webLinkUrl = linkUrl;
                                completeVideo(0);
                            }
                        }
                    });
                }
            }
        });
    }
    private void downLoadFile(final String url, String destFileDir) {
        // The splash screen does not wait for the download; completeRunnable is posted at once.
        completeVideo(0);
        HttpManager.downloadFile(url, new FileCallBack(destFileDir, "") {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void inProgress(float progress, long total) {

            }

            @Override
            public void onResponse(File response) throws JSONException {
                // The saved path is keyed by the remote URL. Download errors are ignored, so a
                // failed download leaves no path and the next launch tries again.
                MFSPHelper.setString(url, response.getAbsolutePath());
            }
        });
    }
    /**
     * Holds the same page list the activity filled in goNext, and uses each page's position to
     * pick its drawables from imageIds1 and imageIds2.
     */
    class FrameViewsAdapter extends PagerAdapter {
        private List<View> mListViews;
        public FrameViewsAdapter(List<View> mListViews) {
            this.mListViews = mListViews;// 构造方法，参数是我们的页卡
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)   {
            container.removeView(mListViews.get(position));// 删除页卡
        }

        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return arg0==arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            container.addView(mListViews.get(position), 0);// 添加页卡
            View view = mListViews.get(position);
            ImageView imageView1 = (ImageView) view.findViewById(R.id.view_pager_img1);
            ImageView imageView2 = (ImageView) view.findViewById(R.id.view_pager_img2);
            Button jump = (Button) view.findViewById(R.id.view_pager_btn);
            imageView1.setImageResource(SplashActivity.this.imageIds1.get(position));
            imageView2.setImageResource(SplashActivity.this.imageIds2.get(position));

            // Only the last page shows the button that leaves the tour.
            if (position == mListViews.size() - 1) {
                jump.setVisibility(View.VISIBLE);
                jump.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action runs 50 ms after the tap, posted on mHandler.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With no saved "ip", the user goes to code entry. Otherwise
                                // MSG_CONTINUE is sent to mHandler after 1 s.
                                if (StringUtils.empty(MFSPHelper.getString("ip"))) {
                                    tourSeen();
                                    startActivity(new Intent(SplashActivity.this, InputCodeActivity.class));
                                    finish();
                                }else{
                                    mHandler.sendEmptyMessageDelayed(MSG_CONTINUE, 1000);
                                }
                            }
                        }, 50);
                    }
                });
            }
            return mListViews.get(position);// 设置页卡
        }
    }
    /**
     * Reacts only to "action.login.done" with a nonzero "result". A missing extra reads as 0 and
     * is ignored, while any other value turns off auto login and opens the login screen.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "action.login.done".equals(intent.getAction())) {
                int result = intent.getIntExtra("result", 0);
                if (result != 0) {
                    MFSPHelper.setBoolean("isAutoLogin",false);//登陆状态初始化没有自动登陆
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    SplashActivity.this.finish();
                }
            }
        }
    }
}
