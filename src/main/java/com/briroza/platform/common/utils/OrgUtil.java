/*
 * Keeps the local organization and user SQLite database in step with the server and reports the
 * outcome to a Handler as ORG_DONE, ORG_DOWNLOAD_ERROR (carrying failReason) or ORG_UPDATE_ERROR.
 * loadDB is the entry point: a manifest flag picks either a full rebuild at most once per calendar
 * day, or one full download followed by incremental updates. A full rebuild asks the server for a
 * zip URL, downloads eoop.db.zip, unzips it and then calls a Callback. An incremental pass fetches
 * the changes made since the stored time and writes them in one transaction. The preference
 * lastSyncTime is the shared state: -1 means a full download is needed, and any other value is the
 * server time of the last successful sync, while each failure message is preceded by setting
 * CommConstants.IS_LOGIN_EOP_SERVER to false.
 */
package com.briroza.platform.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.briroza.platform.common.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.organization.entities.OrganizationTree;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.DeltaOrgList;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.core.okhttp.callback.FileCallBack;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.DateUtils;
import com.briroza.platform.framework.utils.LogUtils;
import com.briroza.platform.framework.utils.ZipUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgUtil {

    /**
     * Text of the last download or unzip failure, also sent as the message object of
     * ORG_DOWNLOAD_ERROR; it stays empty until such a failure happens.
     */
    private String failReason = "";
    public static final int ORG_DONE = 1000;
    public static final int ORG_DOWNLOAD_ERROR = 1001;
    public static final int ORG_UPDATE_ERROR = 1002;
    private Context context;
    private Handler handler;

    public OrgUtil(Context context) {
        this.context = context;
        // new Handler() binds to the Looper of the constructing thread, so this constructor has to
        // run on a thread that has one.
        this.handler = new Handler();
    }

    public OrgUtil(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void loadDB() {
        try {
            // Reads the CHANNEL_ORG_FULL meta-data flag from the manifest; a lookup failure ends
            // in the catch, which sends no handler message.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            boolean isFull = appInfo.metaData.getBoolean("CHANNEL_ORG_FULL", false);
            if (isFull) {
                downloadEopDbForFull();
            } else {
                downloadEopDb();
            }
        } catch (Exception e) {
            CommConstants.IS_LOGIN_EOP_SERVER = false;
            e.printStackTrace();
        }
    }

    /**
     * 下载eoop.db.zip并解压，
     * 或获取增量同步的数据更新进本地sqlite
     */
    private void downloadEopDb() {
        //判断是否升级版本
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // A versionCode that differs from the stored one forces a full download: the sync time
            // is reset to -1 and the local database is deleted before the new code is saved.
            if (MFSPHelper.getInteger("versionCode") != packageInfo.versionCode) {
                MFSPHelper.setLong("lastSyncTime", -1);
                UserDao.getInstance(context).deleteDb();
            }
            MFSPHelper.setInteger("versionCode", packageInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long time = MFSPHelper.getLong("lastSyncTime");
        LogUtils.e("eeeeeeeeeeeee", "time=" + time);
        // -1 means there is no usable local database, so the full zip is fetched; any other value
        // starts an incremental update.
        if (time == -1) {
            getEopDbDownloadURL(new DownloadCallback());
        } else {
            updateEoopDB();
        }
    }

    /**
     * 根据上次同步时间获取增量数据并更新本地数据库
     */
    private void updateEoopDB() {
        final UserDao dao = UserDao.getInstance(context);
        long syncTime = MFSPHelper.getLong("lastSyncTime");
        // The last sync time is appended to the URL in the yyyy-MM-dd_HH:mm:ss pattern, and the
        // read timeout is set to 60 seconds.
        OkHttpUtils.getWithToken().url(CommConstants.URL_DELTA_ORG_LIST + DateUtils.date2Str(new Date(syncTime), "yyyy-MM-dd_HH:mm:ss")).build().readTimeOut(60 * 1000).execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                try {
                    // The error message is parsed as JSON to find a server code; a message that is
                    // not JSON throws and is reported as ORG_UPDATE_ERROR.
                    JSONObject json = new JSONObject(e.getMessage());
                    // On org.outOfDeltaRange the sync time is reset to -1, the database is deleted
                    // and a full download starts, so no error message is sent.
                    if (json.has("code") && "org.outOfDeltaRange".equals(json.getString("code"))) {
                        //访问增量太长，不能增量
                        MFSPHelper.setLong("lastSyncTime", -1);
                        dao.deleteDb();
                        getEopDbDownloadURL(new DownloadCallback());
                    } else {
                        CommConstants.IS_LOGIN_EOP_SERVER = false;
                        handler.sendEmptyMessage(ORG_UPDATE_ERROR);
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    CommConstants.IS_LOGIN_EOP_SERVER = false;
                    handler.sendEmptyMessage(ORG_UPDATE_ERROR);
                }
            }

            @Override
            public void onResponse(String response) throws JSONException {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("code")) {
                    String code = jsonObject.getString("code");
                    // Same fallback when the code arrives in a successful response body; the
                    // return stops the delta from being parsed.
                    if ("org.outOfDeltaRange".equals(code)) {
                        //访问增量太长，不能增量
                        MFSPHelper.setLong("lastSyncTime", -1);
                        dao.deleteDb();
                        getEopDbDownloadURL(new DownloadCallback());
                        return;
                    }
                }
                DeltaOrgList deltaOrgList = JSON.parseObject(response, DeltaOrgList.class);
                long time = deltaOrgList.getLastSyncTime();
                List<OrganizationTree> orgList = deltaOrgList.getOrgList();
                // Any changed organization or user clears CommConstants.allNodes; an empty delta
                // leaves it untouched.
                if (orgList.size() > 0) {
                    CommConstants.allNodes = null;
                }
                List<UserInfo> userList = deltaOrgList.getUserList();
                if (userList.size() > 0) {
                    CommConstants.allNodes = null;
                }
                //将增量同步的数据更新到sqlite，修改和删除由flags处理
                dao.getDatabase().beginTransaction();
                // All rows go in one transaction: setTransactionSuccessful is reached only if
                // every update succeeds, and endTransaction in finally then commits or rolls
                // everything back.
                try {
                    for (int i = 0; i < orgList.size(); i++) {
                        dao.updateOrgByFlags(orgList.get(i));
                    }
                    for (int i = 0; i < userList.size(); i++) {
                        UserInfo userInfo = userList.get(i);
                        dao.updateUserByFlags(userInfo);
                        // When the changed record belongs to the user whose id is stored as
                        // userId, the stored avatar is refreshed as well.
                        if (userInfo.getId().equals(MFSPHelper.getString("userId"))) {
                            MFSPHelper.setString("avatar", userInfo.getAvatar());
                        }
                    }
                    dao.getDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    CommConstants.IS_LOGIN_EOP_SERVER = false;
                    handler.sendEmptyMessage(ORG_UPDATE_ERROR);
                    return;
                } finally {
                    dao.getDatabase().endTransaction();
                }
                // The sync time advances only after a committed transaction, so a failed batch is
                // fetched again from the same point on the next run.
                MFSPHelper.setLong("lastSyncTime", time);
                handler.sendEmptyMessage(ORG_DONE);
            }
        });
    }

    /**
     * Downloads the zip into CommConstants.SD_DOWNLOAD as eoop.db.zip, unzips it there with a
     * password, then stores the server time passed in from getEopDbDownloadURL before calling the
     * callback.
     */
    private void toDownloadEopDB(String fullOrgFilePath, final long time, final Callback callback) {
        HttpManager.downloadFile(fullOrgFilePath, new FileCallBack(CommConstants.SD_DOWNLOAD, "eoop.db.zip") {

            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                // A failed download reports straight to the handler instead of going through the
                // callback.
                CommConstants.IS_LOGIN_EOP_SERVER = false;
                failReason = context.getString(R.string.downloading_file_fail);
                handler.obtainMessage(ORG_DOWNLOAD_ERROR, failReason).sendToTarget();
            }

            @Override
            public void inProgress(float progress, long total) {

            }

            @Override
            public void onResponse(File response) {
                try {
                    ZipUtils.upZipFileWithPass(response, CommConstants.SD_DOWNLOAD);
                    // Saving the time only after a successful unzip leaves -1 in place on failure,
                    // so the next loadDB tries the full download again.
                    MFSPHelper.setLong("lastSyncTime", time);
                    callback.onAfterUpzip();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onDownloadError();
                }
            }

            @Override
            public void onAfter() {

            }
        });
    }

    public String getFailReason() {
        return failReason;
    }

    /**
     * Full mode reuses the database when its sync time falls on the same calendar day as now;
     * otherwise it deletes the database and downloads a fresh copy. For example, a sync stored
     * yesterday gives a different day string and triggers a download.
     */
    private void downloadEopDbForFull() {
        long time = MFSPHelper.getLong("lastSyncTime");
        if (time == -1) {
            getEopDbDownloadURL(new DownloadCallbackForFull());
        } else {
            String dayStrOfDb = DateUtils.getDay(time);
            String dayStr = DateUtils.getDay(System.currentTimeMillis());
            if (dayStrOfDb.equals(dayStr)) {
                handler.sendEmptyMessage(ORG_DONE);

            } else {
                MFSPHelper.setLong("lastSyncTime", -1);
                UserDao.getInstance(context).deleteDb();
                getEopDbDownloadURL(new DownloadCallbackForFull());
            }
        }
    }

    private void getEopDbDownloadURL(final Callback callback) {
        OkHttpUtils.getWithToken().url(CommConstants.URL_FULL_ORG_LIST).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {
                CommConstants.IS_LOGIN_EOP_SERVER = false;
                failReason = context.getString(R.string.downloading_file_fail);
                handler.obtainMessage(ORG_DOWNLOAD_ERROR, failReason).sendToTarget();
            }

            @Override
            public void onResponse(String response) throws JSONException {
                JSONObject jsonObject = new JSONObject(response);
                long time = jsonObject.getLong("lastSyncTime");
                String fullOrgFilePath = jsonObject.getString("fullOrgFilePath");
                toDownloadEopDB(fullOrgFilePath, time, callback);
            }
        });
    }

    /**
     * Receives only the outcome of the unzip step, because download failures are reported without
     * it.
     */
    public interface Callback {

        void onDownloadError();

        void onAfterUpzip();

    }

    /**
     * Used by the incremental path; it reports an unzip failure with the unzip_file_fail text and
     * a success as ORG_DONE.
     */
    private class DownloadCallback implements Callback {

        @Override
        public void onDownloadError() {
            CommConstants.IS_LOGIN_EOP_SERVER = false;
            failReason = context.getString(R.string.unzip_file_fail);
            handler.obtainMessage(ORG_DOWNLOAD_ERROR, failReason).sendToTarget();
        }

        @Override
        public void onAfterUpzip() {
            handler.sendEmptyMessage(ORG_DONE);
        }

    }

    /**
     * Used by the once-a-day full path; it reports both outcomes the same way as DownloadCallback.
     */
    private class DownloadCallbackForFull implements Callback {

        @Override
        public void onDownloadError() {
            CommConstants.IS_LOGIN_EOP_SERVER = false;
            failReason = context.getString(R.string.unzip_file_fail);
            handler.obtainMessage(ORG_DOWNLOAD_ERROR, failReason).sendToTarget();
        }

        @Override
        public void onAfterUpzip() {
            handler.sendEmptyMessage(ORG_DONE);
        }
    }
}
