/*
 * Covers syncing the user and org directory from the test server into the local user db, and the
 * splash screen's update check, driven through the main and splash activities. The directory sync
 * records its time in the lastSyncTime preference. A first sync downloads everything; later ones
 * apply the server's changes since that time, and a time too old falls back to a full download.
 * The update tests raise the server's version code above the stored one and watch for either the
 * installer intent or a failure toast.
 */
package com.ixvenor.EOP.orgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.DialogUtils;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.OrgSyncCalls;

public class OrgSyncAndUpdateTest extends AppTestBase {

    /**
     * User db read after each sync to check what was stored.
     */
    private UserDao dao;

    @Before
    public void setUp() {
        logInAs("u1001");
        dao = UserDao.getInstance(app);
    }

    /** B3: the home screen fetches the whole directory once, then applies the server's later changes. */
    @Test
    public void homeScreenDownloadsDirectoryThenAppliesDelta() throws Exception {
        // The first launch has no lastSyncTime yet, so the wait ends once the full download has
        // recorded one.
        launch(MainActivity.class, null);
        waitUntil(() -> MFSPHelper.getLong("lastSyncTime") > 0);
        assertEquals(3, dao.getAllUsers().size());
        assertEquals("Bob Li", dao.getUserInfoById("u1002").getEmpCname());
        assertEquals("R&D", dao.getOrganizationByOrgId("org2").getObjNameML());
        // Kept so the next wait can tell a second sync from the first.
        final long fullTime = MFSPHelper.getLong("lastSyncTime");

        // Edits a user, sets the signed-in user's avatar, deletes a user and adds an org on the
        // server; only these changes come back in the delta.
        OrgSyncCalls.saveUser(server, new JSONObject().fluentPut("id", "u1002").fluentPut("empCname", "Bob Lee"));
        OrgSyncCalls.saveUser(server, new JSONObject().fluentPut("id", "u1001").fluentPut("avatar", "avatar/u1001.png"));
        OrgSyncCalls.deleteUser(server, "u1003");
        OrgSyncCalls.saveOrg(server, new JSONObject().fluentPut("id", "org3").fluentPut("objname", "市场部")
                .fluentPut("objNameML", "Marketing").fluentPut("parentId", "org1"));
        launch(MainActivity.class, null);
        // Waits for a strictly later sync time, which marks the delta as applied.
        waitUntil(() -> MFSPHelper.getLong("lastSyncTime") > fullTime);
        assertEquals("Bob Lee", dao.getUserInfoById("u1002").getEmpCname());
        assertNull(dao.getUserInfoById("u1003"));
        assertEquals("Marketing", dao.getOrganizationByOrgId("org3").getObjNameML());
        // The signed-in user's own avatar change is also copied into the preferences.
        assertEquals("avatar/u1001.png", MFSPHelper.getString("avatar"));
    }

    /** A sync time older than the server's delta history falls back to a full download. */
    @Test
    public void outOfDeltaRangeFallsBackToFullDownload() throws Exception {
        // The stored version code is set to the installed one, leaving the old sync time as the
        // case under test.
        MFSPHelper.setInteger("versionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        // 24 * 3600 * 1000 = 86,400,000 ms, one day before now.
        long old = System.currentTimeMillis() - 24 * 3600 * 1000L;
        MFSPHelper.setLong("lastSyncTime", old);
        assertEquals(OrgUtil.ORG_DONE, syncOrgDb());
        assertEquals(3, dao.getAllUsers().size());
        // A full download still records a newer sync time.
        assertTrue(MFSPHelper.getLong("lastSyncTime") > old);
    }

    /** B4: the splash finds a newer version in the company reply, downloads the APK and opens the installer. */
    @Test
    public void splashDownloadsNewerVersionAndOpensInstaller() throws Exception {
        // The company reply advertises 142, above the stored 141.
        server.state().company.put("versionCode", 142);
        MFSPHelper.setBoolean("isshowtour", false);
        MFSPHelper.setInteger("originalversion", 141);
        // Storage where the SD paths live.
        ShadowEnvironment.setExternalStorageDirectory(new File(CommConstants.SD_CARD).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        launch(SplashActivity.class, null);
        final Intent[] install = new Intent[1];
        // Each poll drains every activity started on the application and keeps the latest VIEW
        // intent, which is the installer.
        waitUntil(() -> {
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
        // The APK is exposed through the app's file provider as a content URI ending in the
        // download path.
        assertTrue(uri, uri.startsWith("content://com.chongbang.EOP.fileprovider/") && uri.endsWith("/download/EOP.apk"));
        // The saved file holds the exact bytes the test server returns for the APK.
        assertEquals("stand-in APK", new String(Files.readAllBytes(
                new File(CommConstants.SD_DOWNLOAD + "EOP.apk").toPath()), StandardCharsets.UTF_8));
        // The loading dialog is gone once the installer has been opened.
        assertNull(DialogUtils.getInstants().getLoadingDialog());
    }

    /** B4: when the newer version's APK cannot be downloaded, the dialog closes and the user is told. */
    @Test
    public void failedUpdateDownloadClosesDialogAndSaysSo() throws Exception {
        server.state().company.put("versionCode", 142);
        // Points the download at an apkUrl whose download fails.
        server.state().company.put("apkUrl", "app/EOP-142.apk");
        MFSPHelper.setBoolean("isshowtour", false);
        MFSPHelper.setInteger("originalversion", 141);

        launch(SplashActivity.class, null);
        // Succeeds once the latest toast is the download-failure message; the loading dialog must
        // then be closed as well.
        waitUntil(() -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(DialogUtils.getInstants().getLoadingDialog());
    }
}
