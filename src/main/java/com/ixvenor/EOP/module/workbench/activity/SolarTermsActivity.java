/*
 * Shows the image from the "imgUrl" extra under the title from the "TITLE" extra, and lets the
 * user save it to the phone. The save button downloads the same URL into DCIM/Camera on external
 * storage. After the download, the code broadcasts a media scan of the saved file and shows a
 * toast. A loading dialog covers the download and is closed on both success and error.
 */
package com.ixvenor.EOP.module.workbench.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chongbang.EOP.R;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;
import com.briroza.platform.framework.helper.MFImageHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.view.CornerView;

import java.io.File;

import okhttp3.Call;

import org.json.JSONException;

public class SolarTermsActivity extends BaseActivity {

    ImageView iv_solar_terms;
    CornerView ll_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solar_terms);
        // Declared final so the click listener below can capture it for download.
        final String imgUrl =getIntent().getStringExtra("imgUrl");
        ll_save = (CornerView) findViewById(R.id.ll_save);
        // Unless skinType is "defaultStyle", the save button takes BaseApplication.TOP_COLOR as
        // its background color.
        if(!"defaultStyle".equals(MFSPHelper.getString("skinType"))) {
            ll_save.setBackgroundColor(Color.parseColor(BaseApplication.TOP_COLOR));
        }
        ll_save.setCorner(10);
        iv_solar_terms = (ImageView) findViewById(R.id.iv_solar_terms);
        MFImageHelper.setImageView(imgUrl, iv_solar_terms);
        ll_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              download(imgUrl);
            }
        });
        ((TextView)findViewById(R.id.common_top_title)).setText(getIntent().getStringExtra("TITLE"));
        findViewById(R.id.common_top_close).setVisibility(View.GONE);
        findViewById(R.id.common_top_img_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
    private final RectF roundRect = new RectF();
    private float rect_adius = 600; //圆角的弧度
    private final Paint maskPaint = new Paint();
    private final Paint zonePaint = new Paint();

    private void init(){
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        zonePaint.setAntiAlias(true);
        zonePaint.setColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        rect_adius = rect_adius * density;
    }


    private void download(String imgUrl){

        DialogUtils.getInstants().showLoadingDialog(context, "Loading...", false);
        // The target folder is built as external storage root, DIRECTORY_DCIM, then "Camera",
        // ending with a separator.
        String path = Environment.getExternalStorageDirectory()+ File.separator+ Environment.DIRECTORY_DCIM+ File.separator + "Camera" + File.separator;
        // 将保存的图片地址给SD卡，然后通知更新
        HttpManager.downloadFile(imgUrl, new FileCallBack(path, "") {
            @Override
            public void onError(Call call, Exception e) {
                // The dialog is closed before the failure toast so it does not stay on screen
                // after an error.
                DialogUtils.getInstants().dismiss();
                ToastUtils.showToast(getContext(), getString(R.string.save_failed));
            }

            // Progress updates are ignored, and the loading dialog gives no percentage.
            @Override
            public void inProgress(float progress, long total) {

            }

            @Override
            public void onResponse(File response) throws JSONException {
                DialogUtils.getInstants().dismiss();
                // The scan broadcast points at the downloaded file so the image can show up in the
                // gallery. The toast tells the user the picture was saved to the album.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(response));
                getContext().sendBroadcast(intent);
                ToastUtils.showToast(getContext(), "图片已保存在相册中");
            }
        });
    }


}
