package com.ixvenor.EOP.orgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DialogUtils;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.OrgSyncCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrgSyncAndUpdateTest {

    private StandInServer server;
    private Application app;
    private UserDao dao;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        MFSPHelper.setString("ip", server.base());
        CommConstants.initUrls();
        CommConstants.IS_RUNNING = true;
        app = RuntimeEnvironment.getApplication();
        BaseApplication.Token = server.state().newSession("u1001");
        MFSPHelper.setString("userId", "u1001");
        // The delta channel, as the manifest's CHANNEL_ORG_FULL meta-data sets it.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putBoolean("CHANNEL_ORG_FULL", false);
        dao = UserDao.getInstance(app);
        dao.deleteDb();
    }

    @After
    public void tearDown() {
        dao.deleteDb();
        server.stop();
        BaseApplication.Token = null;
    }

    /** B3: the home screen fetches the whole directory once, then applies the server's later changes. */
    @Test
    public void homeScreenDownloadsDirectoryThenAppliesDelta() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MFSPHelper.getLong("lastSyncTime") > 0);
        assertEquals(3, dao.getAllUsers().size());
        assertEquals("Bob Li", dao.getUserInfoById("u1002").getEmpCname());
        assertEquals("R&D", dao.getOrganizationByOrgId("org2").getObjNameML());
        final long fullTime = MFSPHelper.getLong("lastSyncTime");

        OrgSyncCalls.saveUser(server, new JSONObject().fluentPut("id", "u1002").fluentPut("empCname", "Bob Lee"));
        OrgSyncCalls.saveUser(server, new JSONObject().fluentPut("id", "u1001").fluentPut("avatar", "avatar/u1001.png"));
        OrgSyncCalls.deleteUser(server, "u1003");
        OrgSyncCalls.saveOrg(server, new JSONObject().fluentPut("id", "org3").fluentPut("objname", "市场部")
                .fluentPut("objNameML", "Marketing").fluentPut("parentId", "org1"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MFSPHelper.getLong("lastSyncTime") > fullTime);
        assertEquals("Bob Lee", dao.getUserInfoById("u1002").getEmpCname());
        assertNull(dao.getUserInfoById("u1003"));
        assertEquals("Marketing", dao.getOrganizationByOrgId("org3").getObjNameML());
        assertEquals("avatar/u1001.png", MFSPHelper.getString("avatar"));
    }

    /** A sync time older than the server's delta history falls back to a full download. */
    @Test
    public void outOfDeltaRangeFallsBackToFullDownload() throws Exception {
        MFSPHelper.setInteger("versionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        long old = System.currentTimeMillis() - 24 * 3600 * 1000L;
        MFSPHelper.setLong("lastSyncTime", old);
        final List<Integer> messages = new ArrayList<>();
        new OrgUtil(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        }).loadDB();
        waitFor(() -> !messages.isEmpty());
        assertEquals(OrgUtil.ORG_DONE, (int) messages.get(0));
        assertEquals(3, dao.getAllUsers().size());
        assertTrue(MFSPHelper.getLong("lastSyncTime") > old);
    }

    /** B4: the splash finds a newer version in the company reply, downloads the APK and opens the installer. */
    @Test
    public void splashDownloadsNewerVersionAndOpensInstaller() throws Exception {
        server.state().company.put("versionCode", 142);
        MFSPHelper.setBoolean("isshowtour", false);
        MFSPHelper.setInteger("originalversion", 141);
        // Storage where the SD paths live, and the manifest's file provider.
        ShadowEnvironment.setExternalStorageDirectory(new File(CommConstants.SD_CARD).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.chongbang.EOP.fileprovider";
        provider.packageName = app.getPackageName();
        provider.name = "android.support.v4.content.FileProvider";
        provider.applicationInfo = app.getApplicationInfo();
        provider.metaData = new Bundle();
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);

        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] install = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    install[0] = next;
                }
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        String uri = install[0].getData().toString();
        assertTrue(uri, uri.startsWith("content://com.chongbang.EOP.fileprovider/") && uri.endsWith("/download/EOP.apk"));
        assertEquals("stand-in APK", new String(Files.readAllBytes(
                new File(CommConstants.SD_DOWNLOAD + "EOP.apk").toPath()), StandardCharsets.UTF_8));
        assertNull(DialogUtils.getInstants().getLoadingDialog());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the clock too, for the splash's delayed messages.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
