package com.ixvenor.EOP.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.platform.common.application.BaseApplication;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.entities.LoginInfo;
import com.briroza.platform.common.helper.CommonHelper;
import com.briroza.platform.common.module.user.entities.UserInfo;
import com.briroza.platform.common.utils.Json2ObjUtils;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.view.ClockView;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.activity.LoginActivity;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.activity.ReSetPasswordActivity;
import com.ixvenor.EOP.activity.SelectAvatarActivity;
import com.ixvenor.EOP.application.EOPApplication;
import com.ixvenor.EOP.module.gesture.GestureEditActivity;
import com.ixvenor.EOP.module.gesture.GestureVerifyActivity;
import com.ixvenor.EOP.module.mine.activity.RePasswordActivity;
import com.ixvenor.EOP.module.workbench.activity.DynamicPasswordActivity;
import com.ixvenor.EOP.module.workbench.activity.SmsVerificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.AccountCalls;
import standin.StandInServer;

/** J3-J8: password reset and change, avatar, gesture lock, SMS check and OTP, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        MFSPHelper.setString("ip", server.base());
        CommConstants.initUrls();
        CommConstants.IS_RUNNING = true;
        CommConstants.isGestureOK = false;
    }

    @After
    public void tearDown() {
        EOPApplication.exit();
        server.stop();
        BaseApplication.Token = null;
    }

    @Test
    public void forgotPasswordResetsBySmsCodeThenLoginUsesTheNewPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_password).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(ReSetPasswordActivity.class.getName(), open.getComponent().getClassName());
        final ReSetPasswordActivity reset = Robolectric.buildActivity(ReSetPasswordActivity.class, open).setup().get();

        text(reset, R.id.et_user_name, "alice");
        reset.findViewById(R.id.tv_get_sms).performClick();
        waitFor(() -> !reset.findViewById(R.id.tv_get_sms).isEnabled());
        assertEquals("已向手机138****0001发送验证码", ShadowToast.getTextOfLatestToast());
        text(reset, R.id.et_sms_code, AccountCalls.lastCode(server, "alice"));
        text(reset, R.id.new_password, "Alice#2024");
        text(reset, R.id.confirm_password, "Alice#2024");
        reset.findViewById(R.id.bt_confirm).performClick();
        waitFor(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());

        text(login, R.id.et_user_name, "alice");
        text(login, R.id.et_password, "Alice#2024");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordSendsTheNewOneAndTheEyeShowsIt() throws Exception {
        login("alice", "alice123");
        final RePasswordActivity a = Robolectric.buildActivity(RePasswordActivity.class).setup().get();
        a.findViewById(R.id.iv_new_password_eye).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) a.findViewById(R.id.new_password)).getInputType());

        text(a, R.id.old_password, "alice123");
        text(a, R.id.new_password, "Alice#2024");
        text(a, R.id.confirm_password, "Alice#2024");
        a.findViewById(R.id.bt_confirm).performClick();
        waitFor(a::isFinishing);

        assertEquals(a.getString(R.string.password_modify_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Alice#2024", MFSPHelper.getString("password"));
        assertTrue(login("alice", "Alice#2024").getBooleanValue("ok"));
    }

    @Test
    public void passwordRulesRejectMismatchAndWeakPasswordsWithoutAsking() throws Exception {
        login("alice", "alice123");
        RePasswordActivity a = Robolectric.buildActivity(RePasswordActivity.class).setup().get();
        text(a, R.id.old_password, "alice123");

        text(a, R.id.new_password, "Alice#2024");
        text(a, R.id.confirm_password, "Alice#2025");
        a.findViewById(R.id.bt_confirm).performClick();
        assertEquals(a.getString(R.string.password_different), ShadowToast.getTextOfLatestToast());

        // Only lower case and digits: two kinds where three are needed.
        text(a, R.id.new_password, "alice2024x");
        text(a, R.id.confirm_password, "alice2024x");
        a.findViewById(R.id.bt_confirm).performClick();
        assertEquals(a.getString(R.string.password_rule_fail), ShadowToast.getTextOfLatestToast());

        assertFalse(a.isFinishing());
        assertEquals("alice123", server.state().userByLogin("alice").getString("password"));
    }

    @Test
    public void hrAvatarChoiceIsStoredAndReturned() throws Exception {
        login("alice", "alice123");
        Intent intent = new Intent(app, SelectAvatarActivity.class)
                .putExtra("defaultAvatar", "avatar/u1001/default.png")
                .putExtra("hrAvatar", "avatar/u1001/hr.png");
        final SelectAvatarActivity a = Robolectric.buildActivity(SelectAvatarActivity.class, intent).setup().get();

        a.findViewById(R.id.rl_hr).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_select_hr).getVisibility());
        a.findViewById(R.id.bt_confirm).performClick();
        waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("avatar/u1001/hr.png", MFSPHelper.getString("avatar"));
        assertEquals("avatar/u1001/hr.png", login("alice", "alice123").getJSONObject("objValue").getString("avatar"));
    }

    @Test
    public void gestureSetInEditIsAcceptedByVerify() throws Exception {
        login("alice", "alice123");
        Intent edit = new Intent(app, GestureEditActivity.class).putExtra("from", "MainActivity");
        GestureEditActivity e = Robolectric.buildActivity(GestureEditActivity.class, edit).setup().get();
        draw(pad(e), 1, 2, 3, 6, 9);
        assertEquals(e.getString(R.string.gesture_draw_again), ((TextView) e.findViewById(R.id.text_tip)).getText().toString());
        draw(pad(e), 1, 2, 3, 6, 9);
        assertTrue(e.isFinishing());
        assertEquals("12369", UserSPHelper.getString("GestureCode"));
        CommConstants.isGestureOK = false;

        GestureVerifyActivity v = verifyScreen();
        draw(pad(v), 1, 2, 3, 6, 9);
        assertTrue(CommConstants.isGestureOK);
        assertTrue(v.isFinishing());
    }

    @Test
    public void gestureFailuresCountDownThenTheFourthAsksForSmsCheck() throws Exception {
        login("alice", "alice123");
        UserSPHelper.setString("GestureCode", "12369");
        GestureVerifyActivity v = verifyScreen();
        TextView tip = (TextView) v.findViewById(R.id.text_tip);

        for (int left = 3; left >= 1; left--) {
            draw(pad(v), 1, 4, 7);
            assertEquals(v.getString(R.string.gesture_error_count, left), tip.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }
        draw(pad(v), 1, 4, 7);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(v.getString(R.string.gesture_code_invalid),
                ((TextView) dialog.findViewById(R.id.framework_cus_dialog_message)).getText().toString());

        dialog.findViewById(R.id.framework_cus_dialog_confirm).performClick();
        Intent sms = shadowOf(v).getNextStartedActivity();
        assertEquals(SmsVerificationActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("13800000001", sms.getStringExtra("phone"));
        assertEquals("0", UserSPHelper.getString("gestureFlag"));
    }

    @Test
    public void smsCheckAcceptsOnlyTheSentCodeThenOpensGestureSetting() throws Exception {
        login("alice", "alice123");
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("CHANNEL_TYPE", "pro");
        Intent intent = new Intent(app, SmsVerificationActivity.class)
                .putExtra("phone", "13800000001").putExtra("from", "MainActivity");
        final SmsVerificationActivity a = Robolectric.buildActivity(SmsVerificationActivity.class, intent).setup().get();
        assertEquals("已向手机138****0001发送验证码", ((TextView) a.findViewById(R.id.tv_sms_send)).getText().toString());

        a.findViewById(R.id.tv_get_sms).performClick();
        waitFor(() -> !a.findViewById(R.id.tv_get_sms).isEnabled());
        String code = AccountCalls.lastCode(server, "alice");
        text(a, R.id.et_sms_code, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.bt_confirm).performClick();
        waitFor(() -> a.getString(R.string.sms_verification_fail).equals(ShadowToast.getTextOfLatestToast()));

        text(a, R.id.et_sms_code, code);
        a.findViewById(R.id.bt_confirm).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GestureEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MainActivity", next.getStringExtra("from"));
    }

    @Test
    public void dynamicPasswordShowsTheTotpOfTheUserSecretAndTheDialMatchesTheLabel() throws Exception {
        login("alice", "alice123");
        long before = System.currentTimeMillis() / 30000;
        DynamicPasswordActivity a = Robolectric.buildActivity(DynamicPasswordActivity.class).setup().get();
        final int[] dial = {-1};
        ((ClockView) a.findViewById(R.id.clock_view)).setCountDownListener(second -> dial[0] = second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long after = System.currentTimeMillis() / 30000;

        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.tv_dynamic_password_1, R.id.tv_dynamic_password_2, R.id.tv_dynamic_password_3,
                R.id.tv_dynamic_password_4, R.id.tv_dynamic_password_5, R.id.tv_dynamic_password_6};
        for (int id : ids) {
            shown.append(((TextView) a.findViewById(id)).getText());
        }
        String secret = "JBSWY3DPEHPK3PXP";
        assertTrue(shown + " is not the TOTP of " + secret,
                shown.toString().equals(totp(secret, before)) || shown.toString().equals(totp(secret, after)));
        assertEquals(((TextView) a.findViewById(R.id.tv_count_down)).getText().toString(), String.valueOf(dial[0]));
    }

    // ---- helpers ----

    /** Logs in at the server as LoginActivity does and keeps the login as the app does; returns the reply. */
    private JSONObject login(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.base() + "/eop/login/verify").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"deviceType\":\"2\",\"device\":\"t\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        if (reply.getBooleanValue("ok")) {
            UserInfo info = Json2ObjUtils.getUserInfoFromJson(reply.getString("objValue"));
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setmUserInfo(info);
            loginInfo.setPassword(password);
            CommConstants.loginConfig = loginInfo;
            new CommonHelper(app).saveLoginConfig(loginInfo);
            BaseApplication.Token = info.getOpenFireToken();
            UserSPHelper.initialize(app, info.getId());
        }
        return reply;
    }

    private GestureVerifyActivity verifyScreen() {
        Intent intent = new Intent(app, GestureVerifyActivity.class)
                .putExtra("type", GestureVerifyActivity.GestureTypeVerify).putExtra("from", "MainActivity");
        return Robolectric.buildActivity(GestureVerifyActivity.class, intent).setup().get();
    }

    /** The gesture pad (GestureDrawline) inside the screen's gesture_container. */
    private static View pad(Activity a) throws Exception {
        final ViewGroup content = (ViewGroup) ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
        waitFor(() -> content.getChildAt(0).getWidth() > 0);
        return content.getChildAt(0);
    }

    /** Draws through the grid points (1-9, row by row, centred square grid of the pad). */
    private static void draw(View pad, int... points) {
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        float left = (pad.getWidth() - 3 * cell) / 2;
        float top = (pad.getHeight() - 3 * cell) / 2;
        long t = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.length; i++) {
            x = left + ((points[i] - 1) % 3 + 0.5f) * cell;
            y = top + ((points[i] - 1) / 3 + 0.5f) * cell;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 6 digits) of a Base32 secret for the 30 s step. */
    private static String totp(String base32, long step) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        byte[] key = new byte[base32.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (char ch : base32.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(ch);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                key[n++] = (byte) (buffer >> bits);
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int value = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format(Locale.US, "%06d", value % 1000000);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
