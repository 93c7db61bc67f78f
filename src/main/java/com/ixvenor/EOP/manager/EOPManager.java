/*
 * Downloads an APK from a URL into the shared download directory while a non-cancelable progress
 * dialog shows progress, then passes the saved file to the system package installer. The download
 * callback drives the flow: progress updates the dialog, an error dismisses it with a toast, and
 * success resets the stored IGNORE_CHECK_VERSION_CODE value, dismisses the dialog and installs
 * from the same directory and file name the download was written to.
 */
package com.ixvenor.EOP.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DialogUtils;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;

public class EOPManager {

    public static void downloadAPP(final Context context, String url) {
        final DialogUtils progressDownLoading = DialogUtils.getInstants();
        progressDownLoading.showDownLoadingDialog(context, "正在下载...", false);
        // The dialog cannot be cancelled, so it stays up until onError or onSuccess dismisses it.
        progressDownLoading.getLoadingDialog().setCancelable(false);

        final String destFileDir = CommConstants.SD_DOWNLOAD;
        // The file name is whatever follows the last slash, e.g. ".../files/app-2.apk" gives
        // "app-2.apk"; with no slash lastIndexOf returns -1 and the whole URL becomes the name.
        final String destFileName = url.substring(url.lastIndexOf("/") + 1);
        OkHttpUtils.getWithToken().url(url).build().execute(new FileCallBack(destFileDir,
                destFileName) {

            @Override
            public void onBefore(Request request) {

            }

            @Override
            public void inProgress(float progress, long total) {
                // The reported progress is multiplied by 100 before it reaches the dialog, e.g.
                // 0.42 becomes 42.
                progressDownLoading.setDownLoadProcess(progress * 100);
            }

            @Override
            public void onError(Call call, Exception e) {
                progressDownLoading.dismiss();
                Toast.makeText(context, R.string.downloading_file_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(File file) throws JSONException {

            }

            @Override
            public void onAfter() {

            }

            @Override
            public void onSuccess() {
                // Writes 0 under IGNORE_CHECK_VERSION_CODE once the download has finished.
                MFSPHelper.setInteger(CommConstants.IGNORE_CHECK_VERSION_CODE, 0);
                progressDownLoading.dismiss();
                // 安装apk
                installAPK(context, destFileDir + destFileName);
            }
        });
    }

    /***
     * 安装应用
     *
     * @param fileName
     */
    private static void installAPK(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(fileName));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + fileName),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
