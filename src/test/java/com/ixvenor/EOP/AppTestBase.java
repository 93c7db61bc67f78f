package com.ixvenor.EOP;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.common.module.user.db.UserDao;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.common.utils.OrgUtil;
import com.briroza.platform.framework.core.okhttp.OkHttpUtils;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.im.helper.XmppHelper;
import com.briroza.platform.im.manager.XmppManager;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.activity.LoginActivity;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.application.EOPApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Shared plumbing: the stand-in server, static state reset, logging in, waiting, activity and intent helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static final List<Activity> launched = new ArrayList<>();

    protected StandInServer server;
    protected Application app;
    private Locale locale;

    @Before
    public void resetApp() throws Exception {
        server = StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test fresh preferences, but static fields live on.
        CommConstants.IS_RUNNING = false;
        CommConstants.isGestureOK = false;
        CommConstants.productName = CommConstants.companyName = CommConstants.companyLogo = null;
        CommConstants.loginConfig = new CommonHelper(app).getLoginConfig();
        CommConstants.initUrls();
        BaseApplication.Token = null;
        locale = BaseApplication.LOCALE;
        UserDao.getInstance(app).deleteDb();
        XmppManager.getInstance().disconnect();
        staticField(com.ixvenor.EOP.base.BaseActivity.class, "loginXmppFlag").set(null, 0);
        ((List<?>) staticField(EOPApplication.class, "activityStack").get(null)).clear();
    }

    /**
     * Work this test left running may not reach the main looper once Robolectric has reset it for
     * the next test, where it would run with no application: stops the launched screens' timers,
     * then lets chat logins and requests end and runs what they posted.
     */
    @After
    public void stopServer() throws Exception {
        for (Activity activity : launched) {
            for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() == Timer.class) {
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(activity);
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        }
        launched.clear();
        ExecutorService chatLogins = (ExecutorService) staticField(XmppHelper.class, "EXECUTOR").get(null);
        for (int i = 0; i < 2; i++) {
            chatLogins.submit(() -> { }).get(10, TimeUnit.SECONDS);
            waitUntil(() -> OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        }
        server.stop();
        BaseApplication.LOCALE = locale;
    }

    /** Saves the stand-in server as the company code ("ip"), as InputCodeActivity does. */
    protected void useServer() {
        MFSPHelper.setString("ip", server.base());
        CommConstants.initUrls();
    }

    /**
     * The state a login leaves, without the login screen: the server as "ip", the app running, a new
     * session of this seed user as the token, and the user's id in loginConfig and "userId".
     */
    protected UserInfo logInAs(String userId) {
        CommConstants.IS_RUNNING = true;
        useServer();
        BaseApplication.Token = server.state().newSession(userId);
        MFSPHelper.setString("userId", userId);
        UserInfo user = CommConstants.loginConfig.getmUserInfo();
        user.setId(userId);
        return user;
    }

    /** Runs the org sync (OrgUtil.loadDB) against the server; returns the first message it sends. */
    protected int syncOrgDb() throws Exception {
        final List<Integer> done = new ArrayList<>();
        new OrgUtil(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add(msg.what);
            }
        }).loadDB();
        waitUntil(() -> !done.isEmpty());
        return done.get(0);
    }

    /** Makes this the last known GPS location. */
    protected void setLastKnownLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Creates, starts and resumes the activity, then runs what it posted. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        launched.add(activity);
        idle();
        return activity;
    }

    /** Logs in as alice/alice123 through LoginActivity (then destroyed); returns its MainActivity intent. */
    protected Intent logInAsAlice() throws Exception {
        CommConstants.IS_RUNNING = true;
        useServer();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.et_user_name, "alice");
        type(login.get(), R.id.et_password, "alice123");
        click(login.get(), R.id.bt_login);
        Intent main = awaitActivity(MainActivity.class);
        login.pause().stop().destroy();
        return main;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Turns the splash guide to its last page and returns that page's button once it is shown. */
    protected static View lastGuidePage(Activity splash) throws Exception {
        final ViewPager pager = (ViewPager) splash.findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        final View[] button = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount() && button[0] == null; i++) {
                View b = pager.getChildAt(i).findViewById(R.id.view_pager_btn);
                button[0] = b != null && b.getVisibility() == View.VISIBLE ? b : null;
            }
            return button[0] != null;
        });
        return button[0];
    }

    /** Gives stray requests time to arrive, then runs what is due. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(300);
        idle();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving along with real time, until the condition holds (10 s at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Takes intents off the queue until one names cls; null when the queue runs dry. */
    protected static Intent next(Callable<Intent> queue, Class<?> cls) throws Exception {
        for (Intent i = queue.call(); i != null; i = queue.call()) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    protected static Intent await(final Callable<Intent> queue, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = next(queue, cls)) != null);
        return found[0];
    }

    protected Intent awaitActivity(Class<?> cls) throws Exception {
        return await(shadowOf(app)::getNextStartedActivity, cls);
    }

    /** Waits until an activity is started and takes its intent off the queue. */
    protected Intent nextStartedActivity() throws Exception {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected Intent startedActivity(Class<?> cls) throws Exception {
        return next(shadowOf(app)::getNextStartedActivity, cls);
    }

    private static Field staticField(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
