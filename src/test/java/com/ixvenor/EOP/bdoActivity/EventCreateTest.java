/*
 * Drives BDOCreateActivitiesActivity through its views and dialogs as user u1001, then checks the
 * result by reading the server's event list over HTTP through listed(). The map picker, the org
 * picker and the image clipper are launched from the intents the creator started for a result.
 * Their result code and intent are handed back with receiveResult, so each sub-screen has to be
 * taken from the queue before its result is delivered. The helpers uploadPicture and pickTime
 * repeat the UI steps the tests share. submitWithTimes writes the time labels directly so that the
 * validation branches can be reached without going through dialogs.
 */
package com.ixvenor.EOP.bdoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.sc.module.zone.activity.ClipImageActivity;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOCreateActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOMapViewActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.ixvenor.EOP.module.org.OrgPickerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

/** J13: create / edit an event through BDOCreateActivitiesActivity against the stand-in server. */
public class EventCreateTest extends AppTestBase {

    /**
     * Gives each test an empty directory for the gallery source picture, and removes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // listed() queries with userId=u1001 and the token in BaseApplication, so the rows it
        // finds belong to the user logged in here.
        logInAs("u1001");
    }

    @Test
    public void submitsEventWithUploadedPicturePlaceAndPickedParticipants() throws Exception {
        // Clears the stored last sync time before syncing. The org picker below lists the synced
        // org db, so the sync must reach ORG_DONE before the picker opens.
        MFSPHelper.setLong("lastSyncTime", -1);
        assertEquals(OrgUtil.ORG_DONE, syncOrgDb());
        BDOCreateActivitiesActivity a = launch(BDOCreateActivitiesActivity.class, null);
        uploadPicture(a);

        type(a, R.id.et_activity_title, "Team hike");
        type(a, R.id.et_activity_address_detail, "North gate");
        // day starts two days ahead. The start (10:00) and the end (12:00) both fall on that day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickTime(a, R.id.tv_activity_time, day, 10, 0);
        pickTime(a, R.id.tv_activity_end_time, day, 12, 0);
        // Moves day back to tomorrow, so registration closes at 18:30 on the day before the event
        // starts. day keeps this value and is reused below to build the expected registerCutDate.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickTime(a, R.id.tv_activity_last_time, day, 18, 30);
        // Capacity 10 with random selection of 3 people; randomUserCount is expected to come back
        // as 3.
        type(a, R.id.et_activity_count, "10");
        ((CheckBox) a.findViewById(R.id.cb_random_count)).setChecked(true);
        type(a, R.id.et_activity_random_count, "3");
        ((CheckBox) ((LinearLayout) a.findViewById(R.id.ll_notify_type)).getChildAt(0)).setChecked(true);
        type(a, R.id.et_activity_detail, "Bring water");

        // Place: the map picker takes the location fix and the typed address.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This fix comes back as positionX = 31.2304 and positionY = 121.4737, so the first
        // argument ends up in positionX and the second in positionY.
        setLastKnownLocation(31.2304, 121.4737);
        click(a, R.id.et_activity_address);
        // Takes the next queued start-for-result intent off the creator; the tap on the address
        // field must have queued exactly this one.
        ShadowActivity.IntentForResult mapStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BDOMapViewActivity.class.getName(), mapStart.intent.getComponent().getClassName());
        final BDOMapViewActivity map = launch(BDOMapViewActivity.class, mapStart.intent);
        ((EditText) map.findViewById(R.id.et_map_address)).setText("People's Square");
        click(map, R.id.tv_map_confirm);
        // Delivers the map screen's result to the creator. The address field then shows the text
        // typed on the map screen, not the fix.
        shadowOf(a).receiveResult(mapStart.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("People's Square", ((TextView) a.findViewById(R.id.et_activity_address)).getText().toString());

        // Participants: the org picker over the synced org db; picking R&D brings in its two users.
        click(a, R.id.tv_activity_dp);
        ShadowActivity.IntentForResult pickStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OrgPickerActivity.class.getName(), pickStart.intent.getComponent().getClassName());
        OrgPickerActivity picker = launch(OrgPickerActivity.class, pickStart.intent);
        ListView list = (ListView) picker.findViewById(R.id.lv_org_picker);
        // Checks only the row whose item equals the department label. The other rows stay
        // unchecked, so just that department's users are picked.
        for (int i = 0; i < list.getCount(); i++) {
            if ("研发部".equals(list.getItemAtPosition(i))) {
                list.setItemChecked(i, true);
            }
        }
        click(picker, R.id.tv_org_picker_confirm);
        shadowOf(a).receiveResult(pickStart.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("研发部", ((TextView) a.findViewById(R.id.tv_activity_dp)).getText().toString());
        // The count label reflects the users of the picked department; they are the two userIds
        // asserted further down.
        assertEquals("2人", ((TextView) a.findViewById(R.id.tv_activity_dp_num)).getText().toString());

        click(a, R.id.tv_activity_submit);
        // The submit finishes asynchronously, so the result code and the toast are read only after
        // the creator is finishing.
        waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.my_activity_create_success), ShadowToast.getTextOfLatestToast());

        // The new event is looked up on the "create" tab of the list, by its title.
        JSONObject event = listed("create", "Team hike");
        assertEquals("S", event.getString("status"));
        // Fetches the stored picture path from the download base URL. A 200 reply with a non-empty
        // body shows that the cropped image reached the server.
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
        // Builds the same yyyy-MM-dd form in the default locale; the server returns the cut-off as
        // that day plus " HH:mm".
        String cutOffDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
        assertEquals(cutOffDay + " 18:30", event.getString("registerCutDate"));
    }

    @Test
    public void savesDraftThenDeletesItFromTheEditor() throws Exception {
        BDOCreateActivitiesActivity a = launch(BDOCreateActivitiesActivity.class, null);
        type(a, R.id.et_activity_title, "Draft idea");
        // Saving a draft needs only a title, unlike submit, which this test never reaches.
        click(a, R.id.tv_activity_save);
        waitUntil(a::isFinishing);
        assertEquals(a.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        JSONObject draft = listed("draft", "Draft idea");
        assertEquals("D", draft.getString("status"));

        // Edit mode is entered through the extra "bdoActivityMo" carrying only the id. The editor
        // fills in the rest from the server, hence the wait on the title below.
        BDOActivityMo mo = new BDOActivityMo();
        mo.setId(draft.getString("id"));
        Intent edit = new Intent(app, BDOCreateActivitiesActivity.class).putExtra("bdoActivityMo", mo);
        final BDOCreateActivitiesActivity e = launch(BDOCreateActivitiesActivity.class, edit);
        waitUntil(() -> "Draft idea".equals(((EditText) e.findViewById(R.id.et_activity_title)).getText().toString()));
        // In edit mode the top-right control deletes the event, after the custom dialog's confirm
        // button is pressed.
        click(e, R.id.tv_common_top_right);
        ShadowDialog.getLatestDialog().findViewById(R.id.framework_cus_dialog_confirm).performClick();
        waitUntil(e::isFinishing);
        assertEquals(a.getString(R.string.my_activity_del_success), ShadowToast.getTextOfLatestToast());
        // listed returns null once no row on the draft tab carries the title.
        assertNull(listed("draft", "Draft idea"));
    }

    @Test
    public void saveNeedsTitle() {
        BDOCreateActivitiesActivity a = launch(BDOCreateActivitiesActivity.class, null);
        click(a, R.id.tv_activity_save);
        // The empty-title check runs synchronously on the click, so the toast is read without
        // waiting and the screen stays open.
        assertEquals(a.getString(R.string.my_activity_empty_title), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void submitChecksTimeOrder() throws Exception {
        BDOCreateActivitiesActivity a = launch(BDOCreateActivitiesActivity.class, null);
        uploadPicture(a);
        type(a, R.id.et_activity_title, "Talk");
        type(a, R.id.et_activity_address_detail, "Room 1");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        // later is two days ahead; the -3 step then moves to yesterday.
        c.add(Calendar.DAY_OF_MONTH, 2);
        String later = f.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -3);
        String yesterday = f.format(c.getTime());

        // End equal to start is rejected with error_time1.
        submitWithTimes(a, later + " 10:00", later + " 10:00", later + " 09:00");
        assertEquals(a.getString(R.string.my_activity_error_time1), ShadowToast.getTextOfLatestToast());
        // A cut-off one minute after the start is rejected with error_time.
        submitWithTimes(a, later + " 10:00", later + " 12:00", later + " 10:01");
        assertEquals(a.getString(R.string.my_activity_error_time), ShadowToast.getTextOfLatestToast());
        // A cut-off in the past is rejected with error_time2. None of the three submits creates an
        // event.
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
        // Sets the labels as plain text instead of through pickTime. Each call re-submits the same
        // form, so only the times differ between the cases.
        click(a, R.id.tv_activity_submit);
    }

    /** Picture tap -> gallery -> ClipImageActivity (0.64 crop) -> upload. */
    private void uploadPicture(final BDOCreateActivitiesActivity a) throws Exception {
        // Writes a 200x100 PNG that the gallery result will point at.
        File source = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        click(a, R.id.iv_activity_pic);
        // Tapping the picture opens a popup; its pick-photo button starts the gallery with request
        // code 1.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        // Answers the gallery as if the user chose the file. The creator reacts by starting the
        // clipper.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        ShadowActivity.IntentForResult clipStart = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ClipImageActivity.class.getName(), clipStart.intent.getComponent().getClassName());
        // The clipper is asked for a 0.64 scale, the crop ratio passed for event pictures.
        assertEquals(0.64f, clipStart.intent.getFloatExtra("scale", 0), 0);
        ClipImageActivity clip = launch(ClipImageActivity.class, clipStart.intent);
        // Returns the cropped result to the creator, which then uploads it. The wait below holds
        // until the picture view's drawable reports the icon_activity_pic resource.
        shadowOf(a).receiveResult(clipStart.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        waitUntil(() -> shadowOf(((ImageView) a.findViewById(R.id.iv_activity_pic)).getDrawable())
                .getCreatedFromResId() == R.drawable.icon_activity_pic);
    }

    /**
     * Tapping the view opens a DatePickerDialog. Confirming it opens a TimePickerDialog, so the
     * second getLatestDialog must come after the date is confirmed.
     */
    private static void pickTime(Activity a, int viewId, Calendar day, int hour, int minute) {
        a.findViewById(viewId).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
    }

    /** alice's event with this title on a list tab (first page), or null. */
    private JSONObject listed(String type, String title) throws Exception {
        // Requests the first page of the tab given by type, with limitValues left empty; the
        // request carries the app's current token.
        HttpURLConnection c = (HttpURLConnection) new URL(CommConstants.URL_ACTIVITY_LIST
                + "?userId=u1001&limitValues=&type=" + type).openConnection();
        c.setRequestProperty("token", BaseApplication.Token);
        // The \A delimiter makes next() return the whole reply body as one token.
        try (Scanner s = new Scanner(c.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONArray rows = JSON.parseObject(s.next()).getJSONArray("objValue");
            for (int i = 0; i < rows.size(); i++) {
                // Returns the first row whose title matches; titles are assumed unique within a
                // test.
                if (title.equals(rows.getJSONObject(i).getString("title"))) {
                    return rows.getJSONObject(i);
                }
            }
            return null;
        }
    }
}
