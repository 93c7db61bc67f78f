/*
 * Tests the event list, detail, sign-up, sign-in, organiser actions and sign-up list screens, each
 * one logging in as a user, launching a screen and tapping its views. Network work is synchronised
 * through awaitReplies, or by waiting on a label text or on the screen finishing. Server state is
 * then checked through get(), which opens its own session for the chosen user, separate from the
 * app's login. Failure paths swap the static CommConstants.URL_ACTIVITY_LIST to CLOSED and set it
 * back, so the list loads made in between fail.
 */
package com.ixvenor.EOP.bdoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesDetailActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOActivitiesSignUpActivity;
import com.ixvenor.EOP.module.bdoActivity.activity.BDOEditWifiMacActivity;
import com.ixvenor.EOP.module.bdoActivity.model.BDOActivityMo;
import com.ixvenor.EOP.module.qrcode.BDOSignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;

/** J12, J14-J17: the event list, detail, sign-up, sign-in, organiser actions and sign-up list. */
public class EventsTest extends AppTestBase {

    /** The list call on a port where nothing listens: it fails as when the network is down. */
    private static final String CLOSED = "http://127.0.0.1:1/eop/activity/list";

    // ---- One test per job ----

    @Test
    public void listLoadsAndAddShowsOnlyWithCreateRight() throws Exception {
        // u1001 sees the add button, which is shown only with the create right.
        logInAs("u1001");
        BDOActivitiesActivity a = launch(BDOActivitiesActivity.class, null);
        awaitReplies();
        assertEquals(View.VISIBLE, a.findViewById(R.id.common_top_right).getVisibility());
        // On the "my" tab the positions are: header at 0, the three events at 1 to 3, and the
        // footer at 4. Newest updates come first.
        ListView my = list(a, "my");
        // header + 3 rows + footer, the latest updated first
        assertEquals(5, my.getCount());
        assertEquals("新员工见面会", ((BDOActivityMo) my.getItemAtPosition(1)).getTitle());
        assertEquals("年度运动会", ((BDOActivityMo) my.getItemAtPosition(3)).getTitle());

        // u1003 lacks the create right, so the add button is GONE. On the "join" tab, position 2
        // is the second joined event.
        logInAs("u1003");
        BDOActivitiesActivity c = launch(BDOActivitiesActivity.class, null);
        awaitReplies();
        assertEquals(View.GONE, c.findViewById(R.id.common_top_right).getVisibility());
        ListView joined = list(c, "join");
        assertEquals("技术分享会", ((BDOActivityMo) joined.getItemAtPosition(2)).getTitle());
    }

    @Test
    public void signsUpWithCustomFieldThenWithdraws() throws Exception {
        logInAs("u1003");
        final BDOActivitiesDetailActivity a = detail("1");
        final TextView signUp = (TextView) a.findViewById(R.id.tv_sign_up);
        // Fills the first custom field before signing up. Its value is sent along and stored as
        // the first entry of extraFieldRecordList.
        field(a, 0).setText("XL");
        signUp.performClick();
        // The button text switches to the cancel label once the sign-up reply arrives.
        waitUntil(label(signUp, a.getString(R.string.my_activities_sign_up_cancel)));
        assertEquals("XL", detailReply("1", "u1003").getJSONObject("registerUser")
                .getJSONArray("extraFieldRecordList").getJSONObject(0).getString("fieldValue"));
        assertEquals("XL", field(a, 0).getText().toString());

        // A second tap on the same button withdraws. The status becomes R, and the button stays
        // enabled so the user can sign up again.
        signUp.performClick();
        waitUntil(label(signUp, a.getString(R.string.my_activities_sign_up)));
        assertEquals("R", userStatus("1", "u1003"));
        assertTrue(signUp.isEnabled());
    }

    @Test
    public void signsInByWifiMac() throws Exception {
        logInAs("u1002");
        // The connected BSSID is one that event 1's MAC list accepts, so the sign-in goes through
        // as a Wi-Fi sign-in.
        connectWifi("AA:BB:CC:DD:EE:02");
        BDOActivitiesDetailActivity a = detail("1");
        TextView signIn = (TextView) a.findViewById(R.id.tv_sign_in);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        waitUntil(label(signIn, a.getString(R.string.my_activities_sign_in_signed)));
        // C is the signed-in status in the user's own list.
        assertEquals("C", userStatus("1", "u1002"));
    }

    @Test
    public void signsInByLocation() throws Exception {
        logInAs("u1003");
        // Event 3 signs in by location. The fix set here is close enough to the event that the
        // sign-in succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        setLastKnownLocation(31.2320, 121.4730);
        BDOActivitiesDetailActivity a = detail("3");
        TextView signIn = (TextView) a.findViewById(R.id.tv_sign_in);
        signIn.performClick();
        waitUntil(label(signIn, a.getString(R.string.my_activities_sign_in_signed)));
        assertEquals("C", userStatus("3", "u1003"));
        assertEquals(a.getString(R.string.my_activities_sign_in_success), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming must not send the sign-in again; the server's call log counts
        // exactly one signIn request.
        a.onPause(); // another screen opens over the detail, then closes
        a.onResume();
        awaitReplies();
        assertEquals(1, server.calls().stream().filter("GET /eop/activity/signIn"::equals).count());
    }

    @Test
    public void signsInByQrCode() throws Exception {
        logInAs("u1003");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // Event 2 signs in by QR code, so the tap starts BDOSignInActivity for a result instead of
        // calling the server directly.
        BDOActivitiesDetailActivity a = detail("2");
        TextView signIn = (TextView) a.findViewById(R.id.tv_sign_in);
        signIn.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BDOSignInActivity.class.getName(), scan.intent.getComponent().getClassName());
        BDOSignInActivity s = launch(BDOSignInActivity.class, scan.intent);
        ((EditText) s.findViewById(R.id.et_sign_in_code)).setText("EOP-SIGNIN-2");
        click(s, R.id.bt_confirm);
        waitUntil(s::isFinishing);
        // Once the scan result is delivered, the button shows the signed label, is disabled, and
        // uses the disabled colours.
        shadowOf(a).receiveResult(scan.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(a.getString(R.string.my_activities_sign_in_signed), signIn.getText().toString());
        assertFalse(signIn.isEnabled());
        // getCurrent picks the drawable for the view's present state, which must be a
        // ColorDrawable in btn_disabled.
        assertEquals(a.getColor(R.color.btn_disabled), ((ColorDrawable) signIn.getBackground().getCurrent()).getColor());
        assertEquals(a.getColor(R.color.activities_title_color), signIn.getCurrentTextColor());
        assertEquals("C", userStatus("2", "u1003"));
    }

    @Test
    public void organiserCancelsWithReason() throws Exception {
        logInAs("u1001");
        BDOActivitiesDetailActivity a = detail("1");
        // For the organiser, the top-right control reads as cancel.
        TextView cancel = (TextView) a.findViewById(R.id.common_top_img_right);
        assertEquals(a.getString(R.string.cancel), cancel.getText().toString());
        cancel.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.framework_cus_dialog_reason)).setText("下雨");
        ShadowDialog.getLatestDialog().findViewById(R.id.framework_cus_dialog_confirm).performClick();
        waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("R", event("1").getString("status"));
        assertEquals("下雨", event("1").getString("cancelRemark"));
    }

    @Test
    public void organiserEditsWifiMacs() throws Exception {
        logInAs("u1001");
        BDOActivitiesDetailActivity a = detail("1");
        // The top-right text opens the Wi-Fi MAC editor for a result. It starts with one row per
        // stored MAC, two for event 1.
        click(a, R.id.common_top_tv_right);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        BDOEditWifiMacActivity e = launch(BDOEditWifiMacActivity.class, edit.intent);
        LinearLayout rows = (LinearLayout) e.findViewById(R.id.ll_mac);
        assertEquals(2, rows.getChildCount());
        EditText second = (EditText) rows.getChildAt(1).findViewById(R.id.et_activity_mac);
        // Five groups are rejected with error_my_activity_error_mac, and the editor stays open.
        second.setText("11:22:33:44:55");
        click(e, R.id.common_top_img_right);
        assertEquals(e.getString(R.string.my_activity_error_mac), ShadowToast.getTextOfLatestToast());

        second.setText("11:22:33:44:55:66");
        click(e, R.id.common_top_img_right);
        waitUntil(e::isFinishing);
        // Saved MACs are joined with ";" in row order, lower-cased. The same string goes to the
        // server and into the result extra "macAddress".
        String macs = "aa:bb:cc:dd:ee:01;11:22:33:44:55:66";
        assertEquals(macs, event("1").getString("macAddress"));
        assertEquals(macs, shadowOf(e).getResultIntent().getStringExtra("macAddress"));
    }

    @Test
    public void signUpListOpensFromAListedEventBeforeItsDetailReply() throws Exception {
        logInAs("u1001");
        BDOActivitiesActivity events = launch(BDOActivitiesActivity.class, null);
        awaitReplies();
        // Position 3 is the last of the three events, because the header takes position 0.
        list(events, "my").performItemClick(null, 3, 0);
        Intent open = shadowOf(events).getNextStartedActivityForResult().intent;
        // Only created, so the detail request has no reply yet and the screen shows the row's model.
        BDOActivitiesDetailActivity a = Robolectric.buildActivity(BDOActivitiesDetailActivity.class, open).create().get();
        assertEquals("1人", ((TextView) a.findViewById(R.id.tv_activities_detail_people)).getText().toString());
        click(a, R.id.rl_people);
        Intent started = shadowOf(a).getNextStartedActivity();
        final BDOActivitiesSignUpActivity s = launch(BDOActivitiesSignUpActivity.class, started);
        final ListView list = (ListView) s.findViewById(R.id.lv_sign_up);
        // The sign-up list sets its adapter only when its own request has answered.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Renders row 0 to read the one signed-up user's name and department.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Li", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("研发部", ((TextView) row.findViewById(R.id.tv_department)).getText().toString());
    }

    @Test
    public void failedLoadsOfOwnEventsStopSpinningAndKeepTheirPlace() throws Exception {
        View tab = aliceTab("create");
        ListView list = (ListView) tab.findViewById(R.id.activities_listView);
        String url = CommConstants.URL_ACTIVITY_LIST;
        // Every list load from here fails until the URL is put back. The footer returns to its
        // normal hint instead of spinning, and the network error toast appears.
        CommConstants.URL_ACTIVITY_LIST = CLOSED;
        loadMore(list);
        assertEquals(app.getString(R.string.framework_xlistview_footer_hint_normal), hint(list));
        assertEquals(app.getString(R.string.net_error_tip), ShadowToast.getTextOfLatestToast());
        CommConstants.URL_ACTIVITY_LIST = url;
        // With the URL restored, the load asks for the next page, not the first again. It adds
        // nothing, so the list keeps header, 2 events and footer.
        loadMore(list);
        assertEquals(4, list.getCount()); // header, the 2 events, footer: the last page added none

        // Search results use their own list and footer, and a failed load there resets the hint in
        // the same way.
        search(tab, "会");
        ListView results = (ListView) tab.findViewById(R.id.search_list);
        CommConstants.URL_ACTIVITY_LIST = CLOSED;
        loadMore(results);
        assertEquals(app.getString(R.string.framework_xlistview_footer_hint_normal), hint(results));
    }

    @Test
    public void newSearchLoadsMoreAfterAnEarlierSearchReachedItsEnd() throws Exception {
        View tab = aliceTab("my");
        ListView results = (ListView) tab.findViewById(R.id.search_list);
        search(tab, "会");
        // The next page after the search is empty, so the footer content is hidden as the end of
        // the list.
        loadMore(results); // an empty page: no more to load
        assertEquals(View.GONE, footer(results).findViewById(R.id.framework_xlistview_footer_content).getVisibility());
        // A new key restarts paging, and the footer content is shown again even though the earlier
        // search reached its end.
        search(tab, "运动");
        assertEquals(View.VISIBLE, footer(results).findViewById(R.id.framework_xlistview_footer_content).getVisibility());
    }

    // ---- Rules ----

    @Test
    public void signUpNeedsRequiredCustomField() throws Exception {
        logInAs("u1003");
        BDOActivitiesDetailActivity a = detail("1");
        // Only the optional second field is filled. The required first field is empty, so the
        // toast names it and no request changes the status from P.
        field(a, 1).setText("optional only");
        click(a, R.id.tv_sign_up);
        awaitReplies();
        assertEquals(a.getString(R.string.my_activity_input) + "衣服尺码", ShadowToast.getTextOfLatestToast());
        assertEquals("P", userStatus("1", "u1003"));
    }

    @Test
    public void wifiSignInNeedsConnectedMacAmongTheEventMacs() throws Exception {
        logInAs("u1002");
        BDOActivitiesDetailActivity a = detail("1");
        // The first tap is made with no Wi-Fi connected. The second is made on a BSSID missing
        // from the event's list. Each tap shows one toast, two in all, and the last one is the MAC
        // error.
        click(a, R.id.tv_sign_in); // no Wi-Fi
        connectWifi("aa:bb:cc:dd:ee:03");
        click(a, R.id.tv_sign_in);
        awaitReplies();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.my_activity_error_wifi_mac), ShadowToast.getTextOfLatestToast());
        // Both refusals leave the user at J, not C.
        assertEquals("J", userStatus("1", "u1002"));
    }

    // ---- Helpers ----

    /** The detail screen opened with the extra "id", after its status reply has been drawn. */
    private BDOActivitiesDetailActivity detail(String id) throws Exception {
        // The detail screen reads the event id from the extra "id".
        Intent intent = new Intent(app, BDOActivitiesDetailActivity.class).putExtra("id", id);
        BDOActivitiesDetailActivity a = launch(BDOActivitiesDetailActivity.class, intent);
        awaitReplies();
        return a;
    }

    /**
     * row indexes the custom-field rows in ll_custom_title in their shown order.
     */
    private static EditText field(Activity a, int row) {
        return (EditText) ((LinearLayout) a.findViewById(R.id.ll_custom_title)).getChildAt(row)
                .findViewById(R.id.et_custom_title_field_name);
    }

    /** The list of the tab fragment of this type ("my", "join", "create", "draft"). */
    private static ListView list(BDOActivitiesActivity a, String type) {
        return (ListView) tab(a, type).findViewById(R.id.activities_listView);
    }

    private static View tab(BDOActivitiesActivity a, String type) {
        // Finds the tab by the "ActivitiesType" argument; every fragment here must have arguments.
        // It fails the test if no tab matches.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.equals(f.getArguments().getString("ActivitiesType"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** Types the key into the tab's search box and presses Enter. */
    private static void search(View tab, String key) throws Exception {
        EditText box = (EditText) tab.findViewById(R.id.search_key);
        box.setText(key);
        // Only a key-down Enter is sent, and it starts the search. awaitReplies then lets the
        // results arrive.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitReplies();
    }

    /** alice's event screen with its lists loaded: the tab of this type. */
    private View aliceTab(String type) throws Exception {
        // Logs in as u1001, who creates events, and waits for the list replies before returning
        // the tab.
        logInAs("u1001");
        BDOActivitiesActivity a = launch(BDOActivitiesActivity.class, null);
        awaitReplies();
        return tab(a, type);
    }

    /** The list's load-more footer, which loads the next page when tapped. */
    private static View footer(ListView list) {
        // The footer is the adapter's last position, after the header and the rows.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static void loadMore(ListView list) throws Exception {
        footer(list).performClick();
        awaitReplies();
    }

    private static String hint(ListView list) {
        return ((TextView) footer(list).findViewById(R.id.framework_xlistview_footer_hint)).getText().toString();
    }

    private void connectWifi(String bssid) {
        // Sets the shadow WifiManager's connection info, which is what the detail screen reads as
        // the connected BSSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The event as its creator alice (u1001) reads it from the server. */
    private JSONObject event(String id) throws Exception {
        // Reads as u1001, the creator, so the reply holds the event's own fields under "activity".
        return detailReply(id, "u1001").getJSONObject("activity");
    }

    private JSONObject detailReply(String id, String userId) throws Exception {
        return get(userId, "/eop/activity/detail?activityId=" + id).getJSONObject("objValue");
    }

    /** The user's status (P, J, R, C) for the event, from the user's own "my" list. */
    private String userStatus(String id, String userId) throws Exception {
        // Reads the first page of the user's own "my" list. It fails the test if the event is not
        // on it.
        JSONArray rows = get(userId, "/eop/activity/list?type=my&limitValues=").getJSONArray("objValue");
        for (int i = 0; i < rows.size(); i++) {
            if (id.equals(rows.getJSONObject(i).getString("id"))) {
                return rows.getJSONObject(i).getString("userStatus");
            }
        }
        throw new AssertionError("event " + id + " not listed");
    }

    private JSONObject get(String userId, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.base() + path).openConnection();
        // Opens a new server session for userId on every call, so the check does not depend on who
        // is logged into the app.
        c.setRequestProperty("token", server.state().newSession(userId));
        try (Scanner in = new Scanner(c.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return JSON.parseObject(in.next());
        }
    }

    private static Callable<Boolean> label(final TextView view, final String text) {
        // Builds a condition for waitUntil that holds once the view shows exactly text.
        return () -> text.equals(view.getText().toString());
    }

    /** Runs the main looper, waits until no HTTP call is left, then runs the replies. */
    private static void awaitReplies() throws Exception {
        // The first idle runs posted work so that requests reach OkHttp. The wait then lasts until
        // none is running or queued. The second idle runs the reply callbacks posted back to the
        // main looper, so the screen shows the replies only after it.
        idle();
        final Dispatcher d = OkHttpUtils.getOkHttpClient().dispatcher();
        waitUntil(() -> d.runningCallsCount() == 0 && d.queuedCallsCount() == 0);
        idle();
    }
}
