package com.ixvenor.EOP.bdoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.sc.module.zone.activity.ClipImageActivity;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOCreateActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOMapViewActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.ixvenor.EOP.module.org.OrgPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** J13: create / edit an event through BDOCreateActivitiesActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventCreateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        MFSPHelper.setString("ip", server.base());
        CommConstants.initUrls();
        CommConstants.IS_RUNNING = true;
        BaseApplication.Token = server.state().newSession("u1001");
    }

    @After
    public void tearDown() {
        server.stop();
        UserDao.getInstance(app).deleteDb();
    }

    @Test
    public void submitsEventWithUploadedPicturePlaceAndPickedParticipants() throws Exception {
        syncOrgDb();
        BDOCreateActivitiesActivity a = Robolectric.buildActivity(BDOCreateActivitiesActivity.class).setup().get();
        uploadPicture(a);

        text(a, R.id.et_activity_title, "Team hike");
        text(a, R.id.et_activity_address_detail, "North gate");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickTime(a, R.id.tv_activity_time, day, 10, 0);
        pickTime(a, R.id.tv_activity_end_time, day, 12, 0);
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickTime(a, R.id.tv_activity_last_time, day, 18, 30);
        text(a, R.id.et_activity_count, "10");
        ((CheckBox) a.findViewById(R.id.cb_random_count)).setChecked(true);
        text(a, R.id.et_activity_random_count, "3");
        ((CheckBox) ((LinearLayout) a.findViewById(R.id.ll_notify_type)).getChildAt(0)).setChecked(true);
        text(a, R.id.et_activity_detail, "Bring water");

        // Place: the map picker takes the location fix and the typed address.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        a.findViewById(R.id.et_activity_address).performClick();
        ShadowActivity.IntentForResult mapStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BDOMapViewActivity.class.getName(), mapStart.intent.getComponent().getClassName());
        final BDOMapViewActivity map = Robolectric.buildActivity(BDOMapViewActivity.class, mapStart.intent).setup().get();
        idle();
        ((EditText) map.findViewById(R.id.et_map_address)).setText("People's Square");
        map.findViewById(R.id.tv_map_confirm).performClick();
        shadowOf(a).receiveResult(mapStart.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("People's Square", ((TextView) a.findViewById(R.id.et_activity_address)).getText().toString());

        // Participants: the org picker over the synced org db; picking R&D brings in its two users.
        a.findViewById(R.id.tv_activity_dp).performClick();
        ShadowActivity.IntentForResult pickStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OrgPickerActivity.class.getName(), pickStart.intent.getComponent().getClassName());
        OrgPickerActivity picker = Robolectric.buildActivity(OrgPickerActivity.class, pickStart.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.lv_org_picker);
        for (int i = 0; i < list.getCount(); i++) {
            if ("研发部".equals(list.getItemAtPosition(i))) {
                list.setItemChecked(i, true);
            }
        }
        picker.findViewById(R.id.tv_org_picker_confirm).performClick();
        shadowOf(a).receiveResult(pickStart.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("研发部", ((TextView) a.findViewById(R.id.tv_activity_dp)).getText().toString());
        assertEquals("2人", ((TextView) a.findViewById(R.id.tv_activity_dp_num)).getText().toString());

        a.findViewById(R.id.tv_activity_submit).performClick();
        waitFor(finished(a));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.my_activity_create_success), ShadowToast.getTextOfLatestToast());

        JSONObject event = listed("create", "Team hike");
        assertEquals("S", event.getString("status"));
        HttpURLConnection served = (HttpURLConnection) new URL(CommConstants.URL_DOWN + event.getString("picture")).openConnection();
        assertEquals(200, served.getResponseCode());
        assertTrue(served.getContentLength() > 0);
        assertEquals(Arrays.asList("u1002", "u1003"), event.getJSONArray("userIds").toJavaList(String.class));
        assertEquals("org2", event.getString("selectOfficeIds"));
        assertEquals("1", event.getString("notifyType"));
        assertEquals(3, event.getIntValue("randomUserCount"));
        assertEquals("People's Square", event.getString("addressDesc"));
        assertEquals(31.2304, event.getDoubleValue("positionX"), 1e-9);
        assertEquals(121.4737, event.getDoubleValue("positionY"), 1e-9);
        String cutOffDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
        assertEquals(cutOffDay + " 18:30", event.getString("registerCutDate"));
    }

    @Test
    public void savesDraftThenDeletesItFromTheEditor() throws Exception {
        BDOCreateActivitiesActivity a = Robolectric.buildActivity(BDOCreateActivitiesActivity.class).setup().get();
        text(a, R.id.et_activity_title, "Draft idea");
        a.findViewById(R.id.tv_activity_save).performClick();
        waitFor(finished(a));
        assertEquals(a.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        JSONObject draft = listed("draft", "Draft idea");
        assertEquals("D", draft.getString("status"));

        BDOActivityMo mo = new BDOActivityMo();
        mo.setId(draft.getString("id"));
        Intent edit = new Intent(app, BDOCreateActivitiesActivity.class).putExtra("bdoActivityMo", mo);
        final BDOCreateActivitiesActivity e = Robolectric.buildActivity(BDOCreateActivitiesActivity.class, edit).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Draft idea".equals(((EditText) e.findViewById(R.id.et_activity_title)).getText().toString());
            }
        });
        e.findViewById(R.id.tv_common_top_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.framework_cus_dialog_confirm).performClick();
        waitFor(finished(e));
        assertEquals(a.getString(R.string.my_activity_del_success), ShadowToast.getTextOfLatestToast());
        assertNull(listed("draft", "Draft idea"));
    }

    @Test
    public void saveNeedsTitle() {
        BDOCreateActivitiesActivity a = Robolectric.buildActivity(BDOCreateActivitiesActivity.class).setup().get();
        a.findViewById(R.id.tv_activity_save).performClick();
        assertEquals(a.getString(R.string.my_activity_empty_title), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void submitChecksTimeOrder() throws Exception {
        BDOCreateActivitiesActivity a = Robolectric.buildActivity(BDOCreateActivitiesActivity.class).setup().get();
        uploadPicture(a);
        text(a, R.id.et_activity_title, "Talk");
        text(a, R.id.et_activity_address_detail, "Room 1");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        String later = f.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -3);
        String yesterday = f.format(c.getTime());

        submitWithTimes(a, later + " 10:00", later + " 10:00", later + " 09:00");
        assertEquals(a.getString(R.string.my_activity_error_time1), ShadowToast.getTextOfLatestToast());
        submitWithTimes(a, later + " 10:00", later + " 12:00", later + " 10:01");
        assertEquals(a.getString(R.string.my_activity_error_time), ShadowToast.getTextOfLatestToast());
        submitWithTimes(a, later + " 10:00", later + " 12:00", yesterday + " 10:00");
        assertEquals(a.getString(R.string.my_activity_error_time2), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
        assertNull(listed("create", "Talk"));
    }

    // ---- Helpers ----

    private static void submitWithTimes(Activity a, String start, String end, String cutOff) {
        ((TextView) a.findViewById(R.id.tv_activity_time)).setText(start);
        ((TextView) a.findViewById(R.id.tv_activity_end_time)).setText(end);
        ((TextView) a.findViewById(R.id.tv_activity_last_time)).setText(cutOff);
        a.findViewById(R.id.tv_activity_submit).performClick();
    }

    /** Picture tap -> gallery -> ClipImageActivity (0.64 crop) -> upload. */
    private void uploadPicture(final BDOCreateActivitiesActivity a) throws Exception {
        File source = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.iv_activity_pic).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        ShadowActivity.IntentForResult clipStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ClipImageActivity.class.getName(), clipStart.intent.getComponent().getClassName());
        assertEquals(0.64f, clipStart.intent.getFloatExtra("scale", 0), 0);
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, clipStart.intent).setup().get();
        shadowOf(a).receiveResult(clipStart.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(((ImageView) a.findViewById(R.id.iv_activity_pic)).getDrawable())
                        .getCreatedFromResId() == R.drawable.icon_activity_pic;
            }
        });
    }

    /** The org sync (OrgUtil against the stand-in server) fills the local org/user db. */
    private void syncOrgDb() throws Exception {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putBoolean("CHANNEL_ORG_FULL", false);
        MFSPHelper.setLong("lastSyncTime", -1);
        final List<Integer> done = new ArrayList<>();
        new OrgUtil(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add(msg.what);
            }
        }).loadDB();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !done.isEmpty();
            }
        });
        assertEquals(OrgUtil.ORG_DONE, (int) done.get(0));
    }

    private static void pickTime(Activity a, int viewId, Calendar day, int hour, int minute) {
        a.findViewById(viewId).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
    }

    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** alice's event with this title on a list tab (first page), or null. */
    private JSONObject listed(String type, String title) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CommConstants.URL_ACTIVITY_LIST
                + "?userId=u1001&limitValues=&type=" + type).openConnection();
        c.setRequestProperty("token", BaseApplication.Token);
        try (Scanner s = new Scanner(c.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONArray rows = JSON.parseObject(s.next()).getJSONArray("objValue");
            for (int i = 0; i < rows.size(); i++) {
                if (title.equals(rows.getJSONObject(i).getString("title"))) {
                    return rows.getJSONObject(i);
                }
            }
            return null;
        }
    }

    private static Callable<Boolean> finished(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
