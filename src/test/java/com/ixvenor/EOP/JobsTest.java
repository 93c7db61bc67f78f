/*
 * Drives the app's start, login and session flows end to end under Robolectric against a local
 * HTTP server. Each test checks which screen a step starts, which requests reach the server and in
 * what order, and what ends up in shared preferences and in the static fields of CommConstants and
 * BaseApplication. Tests set their starting state through those same preferences and statics,
 * launch an activity and wait for the intent of the next one. The queued intent is then passed
 * back to launch to go one screen further. Because CommConstants.IS_RUNNING, the token and the
 * company fields are static, a test that depends on them assigns them itself.
 */
package com.ixvenor.EOP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.framework.core.okhttp.callback.StringCallback;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.manager.HttpManager;
import com.briroza.platform.framework.utils.DialogUtils;
import com.briroza.platform.im.manager.XmppManager;
import com.briroza.platform.im.service.XMPPService;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.activity.DialogActivity;
import com.ixvenor.EOP.activity.GuideActivity;
import com.ixvenor.EOP.activity.LoginActivity;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.activity.SplashActivity;
import com.ixvenor.EOP.base.CompanyInfoable;
import com.ixvenor.EOP.module.qrcode.InputCodeActivity;
import com.ixvenor.EOP.module.workbench.activity.CordovaWebViewActivity;
import com.ixvenor.EOP.module.workbench.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

public class JobsTest extends AppTestBase {

    /**
     * The body of the dialog that opens when the server refuses an ended session; b1 checks both
     * the intent extra and the shown text against it.
     */
    private static final String EXPIRED = "用户认证信息已过期，请重新登录";

    /**
     * Puts preferences into the state the guide leaves once finished: tour flag off and version
     * 141, as j2GuideFinishedOnceIsNotShownAgain asserts. The splash then skips the guide and goes
     * straight to its server calls.
     */
    private void noGuidePending() {
        useServer();
        MFSPHelper.setBoolean("isshowtour", false);
        MFSPHelper.setInteger("originalversion", 141);
    }

    @Test
    public void j1SplashWithoutTokenOpensLogin() throws Exception {
        noGuidePending();
        SplashActivity splash = launch(SplashActivity.class, null);

        assertNotNull(awaitActivity(LoginActivity.class));
        assertTrue(splash.isFinishing());
        assertEquals("Demo Company", CommConstants.companyName);
        List<String> calls = server.calls();
        // The company request must be the first call and must come before the loading request.
        // indexOf returns -1 for a call that never happened, so the first clause also fails in
        // that case.
        assertTrue(calls.toString(), calls.indexOf("GET /eop/app/company") == 0
                && calls.indexOf("GET /eop/app/company") < calls.indexOf("GET /eop/app/loading"));
        // Without a stored token, the splash must not ask the server to validate one.
        assertFalse(server.calls().contains("GET /eop/login/checkToken"));
    }

    @Test
    public void j1SplashWithLiveTokenOpensMain() throws Exception {
        logInAsAlice();
        noGuidePending();
        SplashActivity splash = launch(SplashActivity.class, null);

        assertNotNull(awaitActivity(MainActivity.class));
        assertTrue(splash.isFinishing());
        // With the session logInAsAlice sets up, the splash validates the token on the server and
        // skips the login screen.
        assertTrue(server.calls().contains("GET /eop/login/checkToken"));
        assertNull(startedActivity(LoginActivity.class));
    }

    @Test
    public void j2GuideLastButtonWithoutIpOpensCodeEntry() throws Exception {
        // No useServer call here, so no server address is stored. The guide pager has four pages,
        // and the button on the last one decides where to go next.
        SplashActivity splash = launch(SplashActivity.class, null);
        assertEquals(4, ((ViewPager) splash.findViewById(R.id.view_pager)).getAdapter().getCount());
        lastGuidePage(splash).performClick();

        assertNotNull(awaitActivity(InputCodeActivity.class));
        assertTrue(splash.isFinishing());
        // With no address stored, nothing is sent and the call log stays empty.
        assertTrue(server.calls().isEmpty());
        assertFalse(MFSPHelper.getBoolean("isshowtour", true));
    }

    /** J1 with B5: a tapped splash link opens over the home screen, whose title bar shows the company. */
    @Test
    public void j1SplashLinkOpensAfterHomeWhichShowsTheCompany() throws Exception {
        logInAsAlice();
        noGuidePending();
        String link = server.base() + "/portal";
        server.state().loading.put("linkUrl", link);
        // The splash picture as an earlier launch downloaded it.
        File picture = new File(app.getCacheDir(), "splash.png");
        Files.write(picture.toPath(), server.state().file("splash.png"));
        // The preference key is the download prefix plus the file name, the same name the server
        // reports as companyLogo (see b5). The splash therefore finds the picture already on disk.
        MFSPHelper.setString(CommConstants.URL_DOWN + "splash.png", picture.getAbsolutePath());

        SplashActivity splash = launch(SplashActivity.class, null);
        // The countdown shows once the picture is loaded.
        waitUntil(() -> splash.findViewById(R.id.skip_btn).getVisibility() == View.VISIBLE);
        // With linkUrl set, tapping the picture starts the web view with that link as its URL
        // extra.
        click(splash, R.id.splash_frame);
        // Started after the home screen, so it is the first taken off the queue.
        assertEquals(link, awaitActivity(WebViewActivity.class).getStringExtra("URL"));
        Intent main = startedActivity(MainActivity.class);

        // Launching home from the intent the splash queued shows that the company name fetched at
        // start reaches the title bar. The logo arrives later, hence the wait.
        MainActivity home = launch(MainActivity.class, main);
        assertEquals("Demo Company", ((TextView) home.findViewById(R.id.common_top_title)).getText().toString());
        waitUntil(() -> ((ImageView) home.findViewById(R.id.common_top_logo)).getDrawable() != null);
    }

    /** The loading dialogs (here the login's): in a screenshot, the text stands out from the panel. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loginLoadingDialogTextIsReadable() throws Exception {
        // Marks the app as running so the login screen is not sent back to the splash, which
        // happens otherwise (see screenCreatedWhileNotRunningRestartsAtSplash).
        CommConstants.IS_RUNNING = true;
        useServer();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.et_user_name, "alice");
        type(login, R.id.et_password, "alice123");
        click(login, R.id.bt_login);

        View panel = DialogUtils.getInstants().getLoadingDialog().getWindow().getDecorView();
        // The dialog's decor view is measured at most 600 by 600 px and laid out at the origin.
        // Its own size then sets the bitmap size, and window coordinates map directly to bitmap
        // pixels.
        panel.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(shot));
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, login.getString(R.string.login_loading), View.FIND_VIEWS_WITH_TEXT);
        TextView text = (TextView) found.get(0);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // The text view's padding shows the panel behind the text.
        float back = Color.luminance(shot.getPixel(at[0] + 1, at[1] + 1));
        float front = Color.luminance(text.getCurrentTextColor());
        // Contrast is (lighter + 0.05) / (darker + 0.05). White text (1.0) on black (0.0) gives
        // 21, while white on a panel of luminance 0.2 gives 1.05 / 0.25 = 4.2 and fails the 4.5
        // threshold.
        float contrast = (Math.max(back, front) + 0.05f) / (Math.min(back, front) + 0.05f);
        assertTrue("contrast " + contrast, contrast >= 4.5f);
    }

    @Test
    public void j2GuideFinishedOnceIsNotShownAgain() throws Exception {
        useServer();
        lastGuidePage(launch(SplashActivity.class, null)).performClick();
        assertNotNull(awaitActivity(LoginActivity.class));
        assertFalse(MFSPHelper.getBoolean("isshowtour", true));
        // Finishing the guide stores 141; noGuidePending writes the same value to reach this state
        // directly.
        assertEquals(141, MFSPHelper.getInteger("originalversion"));

        SplashActivity later = launch(SplashActivity.class, null);
        // The second splash sets no adapter on the pager, so the guide is skipped and the flow
        // goes on to login.
        assertNull(((ViewPager) later.findViewById(R.id.view_pager)).getAdapter());
        assertNotNull(awaitActivity(LoginActivity.class));
    }

    @Test
    public void j2GuideActivityCloseViewClearsTour() throws Exception {
        GuideActivity guide = launch(GuideActivity.class, null);
        // Two taps on next bring up the confirm button; tapping it clears the tour flag and closes
        // the guide.
        click(guide, R.id.iv_next);
        click(guide, R.id.iv_next);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.bt_confirm).getVisibility());

        click(guide, R.id.bt_confirm);
        assertFalse(MFSPHelper.getBoolean("isshowtour", true));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void companyCodeThenLogin() throws Exception {
        CommConstants.IS_RUNNING = true;
        InputCodeActivity code = launch(InputCodeActivity.class, null);
        // The company code field takes the server's host and port, and confirming stores them
        // under the ip preference.
        type(code, R.id.et_company_code, server.base());
        click(code, R.id.bt_confirm);
        assertEquals(server.base(), MFSPHelper.getString("ip"));

        // The login screen is launched from the intent the code screen started, so it gets the
        // same extras.
        LoginActivity login = launch(LoginActivity.class, awaitActivity(LoginActivity.class));
        type(login, R.id.et_user_name, "alice");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.bt_login);
        // The server rejects the wrong password asynchronously, so the test waits for the error
        // toast. The screen must stay open and home must not start.
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(startedActivity(MainActivity.class));
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "alice123");
        click(login, R.id.bt_login);
        assertNotNull(awaitActivity(MainActivity.class));
        // The token the app holds must be one the server issued for u1001, and it is also saved
        // under openFireToken.
        assertEquals("u1001", server.state().userIdForToken(BaseApplication.Token));
        assertEquals(BaseApplication.Token, MFSPHelper.getString("openFireToken"));
    }

    @Test
    public void loginWithEmptyUserNameSendsNothing() throws Exception {
        CommConstants.IS_RUNNING = true;
        useServer();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.et_password, "alice123");
        click(login, R.id.bt_login);

        assertEquals(login.getString(R.string.user_input_user_name), ShadowToast.getTextOfLatestToast());
        // Waiting before reading the call log keeps a late asynchronous request from slipping past
        // the empty-list check.
        settle();
        assertEquals(Collections.emptyList(), server.calls());
    }

    @Test
    public void b1ExpiredTokenShowsDialogThatRestartsApp() throws Exception {
        logInAsAlice();
        // Ends the server sessions of u1001, so the next request that carries the token is
        // refused.
        server.state().expireSessions("u1001");
        // A one-element array lets the anonymous callback hand back the reply, since captured
        // locals must be effectively final.
        final String[] reply = new String[1];
        HttpManager.postJsonWithToken(CommConstants.URL_SUSSESS_LOGIN, "{\"username\":\"alice\"}", new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        });

        // OffLineReceiver (manifest, ordered broadcast) opens the dialog and stops the chat service.
        Intent dialog = awaitActivity(DialogActivity.class);
        // The refusal still arrives through onResponse, with an empty body, not through onError.
        assertEquals("", reply[0]);
        assertEquals(EXPIRED, dialog.getStringExtra("body"));
        assertNotNull(await(shadowOf(app)::getNextStoppedService, XMPPService.class));

        DialogActivity shown = launch(DialogActivity.class, dialog);
        String text = ((TextView) shown.findViewById(R.id.dialog_txt_detail)).getText().toString();
        // Accepts either the message exactly as sent or English text beginning with the given
        // words.
        assertTrue(text, text.equals(EXPIRED) || text.startsWith("User authentication information expired"));
        click(shown, R.id.dialog_btn);
        Intent restart = startedActivity(SplashActivity.class);
        // The restart goes to the splash with freeLogin set to "1" and FLAG_ACTIVITY_CLEAR_TASK,
        // so no earlier screen stays below it.
        assertEquals("1", restart.getStringExtra("freeLogin"));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** A screen that Android re-creates while the app is not marked running (a new process) restarts the app at the splash. */
    @Test
    public void screenCreatedWhileNotRunningRestartsAtSplash() throws Exception {
        useServer();
        // IS_RUNNING is left unset and the screen runs its whole lifecycle through destroy. The
        // splash it starts must carry CLEAR_TASK.
        Robolectric.buildActivity(CordovaWebViewActivity.class, new Intent(app, CordovaWebViewActivity.class)
                .putExtra("URL", CommConstants.CHANNEL_PORTAL)).setup().pause().stop().destroy();
        Intent restart = startedActivity(SplashActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void b2SecondResumeWithStaleTokenLogsInAgain() throws Exception {
        useServer();
        CommConstants.IS_RUNNING = true;
        MFSPHelper.setString("empAdname", "alice");
        MFSPHelper.setString("password", "alice123");
        CommConstants.loginConfig = new CommonHelper(app).getLoginConfig();
        // A session the server ended: the chat refuses its token, so the chat stays down.
        final String stale = server.state().newSession("u1001");
        server.state().expireSessions("u1001");
        BaseApplication.Token = stale;
        MFSPHelper.setString("openFireToken", stale);
        MFSPHelper.setString("userId", "u1001");

        // After the first start, the stale token is kept, the chat stays down and no verify call
        // is made.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(stale, BaseApplication.Token);
        assertFalse(XmppManager.getInstance().isConnected());
        assertFalse(server.calls().contains("POST /eop/login/verify"));

        // Pausing and resuming gives the second resume, which logs in again with the stored name
        // and password. This replaces the token and lets the chat connect.
        main.pause().resume();
        waitUntil(() -> !stale.equals(BaseApplication.Token));
        assertEquals("u1001", server.state().userIdForToken(BaseApplication.Token));
        assertEquals(BaseApplication.Token, MFSPHelper.getString("openFireToken"));
        waitUntil(() -> XmppManager.getInstance().isConnected());
    }

    @Test
    public void b5CompanyInfoThenMessage5() throws Exception {
        useServer();
        final List<Long> handled = new ArrayList<>();
        // The callback records the uptime of each message with what == 5 and returns true for it.
        // Any other message makes it return false, so the handler's own handleMessage runs.
        Handler handler = new Handler(Looper.getMainLooper(), m -> m.what == 5 && handled.add(SystemClock.uptimeMillis()));
        long start = SystemClock.uptimeMillis();
        new CompanyInfoable(app, handler);
        waitUntil(() -> !handled.isEmpty());
        assertEquals("EOP", CommConstants.productName);
        assertEquals("Demo Company", CommConstants.companyName);
        assertEquals("splash.png", CommConstants.companyLogo);
        // With the server answering, the product, company and logo fields are filled, and message
        // 5 arrives at least 1000 ms after the start.
        assertTrue(handled.get(0) - start >= 1000);

        // With the server stopped, message 5 comes in under 1000 ms, and productName, cleared just
        // before, stays null.
        server.stop();
        handled.clear();
        CommConstants.productName = null;
        start = SystemClock.uptimeMillis();
        new CompanyInfoable(app, handler);
        waitUntil(() -> !handled.isEmpty());
        assertTrue(handled.get(0) - start < 1000);
        assertNull(CommConstants.productName);
    }

    @Test
    public void b6ScreenOffStopsChatService() throws Exception {
        logInAsAlice();
        Intent service = await(shadowOf(app)::getNextStartedService, XMPPService.class);
        assertTrue(XmppManager.getInstance().isConnected());
        // Robolectric does not create started services by itself, so the service is built from the
        // started intent and created before the broadcast.
        Robolectric.buildService(XMPPService.class, service).create();
        // Set to true so the test can see screen-off reset it to false.
        CommConstants.isGestureOK = true;

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(await(shadowOf(app)::getNextStoppedService, XMPPService.class));
        assertFalse(CommConstants.isGestureOK);
    }
}
