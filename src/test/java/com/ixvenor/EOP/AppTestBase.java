package com.ixvenor.EOP;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.framework.helper.MFSPHelper;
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
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Shared plumbing: the stand-in server, static state reset, waiting, activity and intent helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected Application app;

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
        XmppManager.getInstance().disconnect();
        staticField(com.ixvenor.EOP.base.BaseActivity.class, "loginXmppFlag").set(null, 0);
        ((List<?>) staticField(EOPApplication.class, "activityStack").get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves the stand-in server as the company code ("ip"), as InputCodeActivity does. */
    protected void useServer() {
        MFSPHelper.setString("ip", server.base());
        CommConstants.initUrls();
    }

    /** Creates, starts and resumes the activity, then runs what it posted. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving along with real time, until the condition holds (15 s at most). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    protected Intent startedActivity(Class<?> cls) throws Exception {
        return next(shadowOf(app)::getNextStartedActivity, cls);
    }

    private static Field staticField(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
