/*
 * Runs the account screens end to end under Robolectric. Each test launches a screen, types into
 * its fields and clicks, then checks toasts, started intents and saved preferences. Where a change
 * must reach the server, the test reads the server's state or logs in again over plain HTTP
 * through verify. Codes sent by SMS are read back with AccountCalls.lastCode so they can be typed.
 * The helpers at the end turn grid positions into touches on the gesture pad and compute the
 * expected one-time password independently of the app.
 */
package com.ixvenor.EOP.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.helper.UserSPHelper;
import com.briroza.platform.framework.view.ClockView;
import com.briroza.platform.im.service.XMPPService;
import com.chongbang.EOP.R;
import com.ixvenor.EOP.AppTestBase;
import com.ixvenor.EOP.activity.LoginActivity;
import com.ixvenor.EOP.activity.MainActivity;
import com.ixvenor.EOP.activity.ReSetPasswordActivity;
import com.ixvenor.EOP.activity.SelectAvatarActivity;
import com.ixvenor.EOP.module.gesture.GestureEditActivity;
import com.ixvenor.EOP.module.gesture.GestureVerifyActivity;
import com.ixvenor.EOP.module.mine.activity.RePasswordActivity;
import com.ixvenor.EOP.module.workbench.activity.DynamicPasswordActivity;
import com.ixvenor.EOP.module.workbench.activity.SmsVerificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.AccountCalls;

/** J3-J8: password reset and change, avatar, gesture lock, SMS check and OTP, against the stand-in server. */
public class AccountScreensTest extends AppTestBase {

    /**
     * Every test starts with the app marked running, so screens are not sent back to the splash.
     */
    @Before
    public void setUp() {
        CommConstants.IS_RUNNING = true;
        useServer();
    }

    @Test
    public void forgotPasswordResetsBySmsCodeThenLoginUsesTheNewPassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.tv_forget_password);
        // The click only queues an intent; the reset screen is then launched from it explicitly.
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(ReSetPasswordActivity.class.getName(), open.getComponent().getClassName());
        final ReSetPasswordActivity reset = launch(ReSetPasswordActivity.class, open);

        type(reset, R.id.et_user_name, "alice");
        click(reset, R.id.tv_get_sms);
        // The get-code button turns disabled once the request succeeds, and from then on the sent
        // code can be read from the server.
        waitUntil(() -> !reset.findViewById(R.id.tv_get_sms).isEnabled());
        // The toast shows the phone masked to its first three and last four digits.
        assertEquals("已向手机138****0001发送验证码", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.et_sms_code, AccountCalls.lastCode(server, "alice"));
        type(reset, R.id.new_password, "Alice#2024");
        type(reset, R.id.confirm_password, "Alice#2024");
        click(reset, R.id.bt_confirm);
        waitUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());

        // Login reuses the first screen, still open below the reset, to show that the server now
        // accepts the new password.
        type(login, R.id.et_user_name, "alice");
        type(login, R.id.et_password, "Alice#2024");
        click(login, R.id.bt_login);
        waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordSendsTheNewOneAndTheEyeShowsIt() throws Exception {
        logInAsAlice();
        final RePasswordActivity a = launch(RePasswordActivity.class, null);
        // The eye toggle switches the new-password field to the visible-password input type.
        click(a, R.id.iv_new_password_eye);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((EditText) a.findViewById(R.id.new_password)).getInputType());

        type(a, R.id.old_password, "alice123");
        type(a, R.id.new_password, "Alice#2024");
        type(a, R.id.confirm_password, "Alice#2024");
        click(a, R.id.bt_confirm);
        waitUntil(a::isFinishing);

        assertEquals(a.getString(R.string.password_modify_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Alice#2024", MFSPHelper.getString("password"));
        // A fresh login through verify with the new password shows the change reached the server
        // and not just the local preference.
        assertTrue(verify("alice", "Alice#2024").getBooleanValue("ok"));
    }

    @Test
    public void passwordRulesRejectMismatchAndWeakPasswordsWithoutAsking() throws Exception {
        logInAsAlice();
        RePasswordActivity a = launch(RePasswordActivity.class, null);
        type(a, R.id.old_password, "alice123");

        type(a, R.id.new_password, "Alice#2024");
        type(a, R.id.confirm_password, "Alice#2025");
        click(a, R.id.bt_confirm);
        // A mismatched confirmation is caught before any request is made.
        assertEquals(a.getString(R.string.password_different), ShadowToast.getTextOfLatestToast());

        // Only lower case and digits: two kinds where three are needed.
        type(a, R.id.new_password, "alice2024x");
        type(a, R.id.confirm_password, "alice2024x");
        click(a, R.id.bt_confirm);
        assertEquals(a.getString(R.string.password_rule_fail), ShadowToast.getTextOfLatestToast());

        assertFalse(a.isFinishing());
        // The server still holds the old password, so neither rejected attempt was sent.
        assertEquals("alice123", server.state().userByLogin("alice").getString("password"));
    }

    @Test
    public void hrAvatarChoiceIsStoredAndReturned() throws Exception {
        logInAsAlice();
        Intent intent = new Intent(app, SelectAvatarActivity.class)
                .putExtra("defaultAvatar", "avatar/u1001/default.png")
                .putExtra("hrAvatar", "avatar/u1001/hr.png");
        // The two avatar choices arrive as extras. Picking the HR one marks it, and confirming
        // saves it locally and on the server, then finishes with RESULT_OK.
        final SelectAvatarActivity a = launch(SelectAvatarActivity.class, intent);

        click(a, R.id.rl_hr);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_select_hr).getVisibility());
        click(a, R.id.bt_confirm);
        waitUntil(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("avatar/u1001/hr.png", MFSPHelper.getString("avatar"));
        assertEquals("avatar/u1001/hr.png", verify("alice", "alice123").getJSONObject("objValue").getString("avatar"));
    }

    @Test
    public void gestureSetInEditLocksHomeOnNextStartAndAfterScreenOff() throws Exception {
        logInAsAlice();
        Intent edit = new Intent(app, GestureEditActivity.class).putExtra("from", "MainActivity");
        GestureEditActivity e = launch(GestureEditActivity.class, edit);
        // The same pattern is drawn twice: the first draw asks for it again, and the second saves
        // it as GestureCode 12369 and closes the editor.
        draw(pad(e), 1, 2, 3, 6, 9);
        assertEquals(e.getString(R.string.gesture_draw_again), ((TextView) e.findViewById(R.id.text_tip)).getText().toString());
        draw(pad(e), 1, 2, 3, 6, 9);
        assertTrue(e.isFinishing());
        assertEquals("12369", UserSPHelper.getString("GestureCode"));
        CommConstants.isGestureOK = false; // as on the next start

        // With a code stored and isGestureOK false, starting home opens the verify screen; the
        // right pattern sets isGestureOK and closes it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GestureVerifyActivity v = launch(GestureVerifyActivity.class, awaitActivity(GestureVerifyActivity.class));
        draw(pad(v), 1, 2, 3, 6, 9);
        assertTrue(CommConstants.isGestureOK);
        assertTrue(v.isFinishing());

        Robolectric.buildService(XMPPService.class).create();
        // As in b6, screen-off with the chat service created clears isGestureOK, so the next
        // resume of home asks again in verify mode.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        main.pause().resume();
        assertEquals(GestureVerifyActivity.GestureTypeVerify, awaitActivity(GestureVerifyActivity.class).getStringExtra("type"));
    }

    @Test
    public void gestureClosedFromHomeAsksForNothingAfterwards() throws Exception {
        logInAsAlice();
        UserSPHelper.setString("GestureCode", "12369");
        // A stored code, gestureFlag "1" and isGestureOK true describe a lock that is on and
        // already passed for this session.
        UserSPHelper.setString("gestureFlag", "1");
        CommConstants.isGestureOK = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get(), R.id.main_entry_gesture_close);
        GestureVerifyActivity close = launch(GestureVerifyActivity.class, shadowOf(app).getNextStartedActivity());
        // Drawing the stored pattern on the close screen turns the lock off, so resuming home
        // starts nothing.
        draw(pad(close), 1, 2, 3, 6, 9);
        assertTrue(close.isFinishing());
        main.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second close tap still starts the verify screen, but launching that screen starts
        // nothing further.
        click(main.get(), R.id.main_entry_gesture_close);
        launch(GestureVerifyActivity.class, shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gestureFailuresCountDownThenTheFourthAsksForSmsCheck() throws Exception {
        logInAsAlice();
        UserSPHelper.setString("GestureCode", "12369");
        GestureVerifyActivity v = verifyScreen();
        TextView tip = (TextView) v.findViewById(R.id.text_tip);

        // Three wrong three-point patterns show the remaining count, 3, 2 and then 1. Idling 1.3 s
        // on the main looper runs any delayed work a failure posted before the next draw.
        for (int left = 3; left >= 1; left--) {
            draw(pad(v), 1, 4, 7);
            assertEquals(v.getString(R.string.gesture_error_count, left), tip.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }
        // The fourth failure opens a dialog instead. Confirming it starts the SMS check for the
        // user's phone and sets gestureFlag to 0.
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
        logInAsAlice();
        Intent intent = new Intent(app, SmsVerificationActivity.class)
                .putExtra("phone", "13800000001").putExtra("from", "MainActivity");
        final SmsVerificationActivity a = launch(SmsVerificationActivity.class, intent);
        assertEquals("已向手机138****0001发送验证码", ((TextView) a.findViewById(R.id.tv_sms_send)).getText().toString());

        click(a, R.id.tv_get_sms);
        waitUntil(() -> !a.findViewById(R.id.tv_get_sms).isEnabled());
        String code = AccountCalls.lastCode(server, "alice");
        // Picks a code that must differ from the sent one: 111111 when the sent code is 000000,
        // otherwise 000000.
        type(a, R.id.et_sms_code, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.bt_confirm);
        waitUntil(() -> a.getString(R.string.sms_verification_fail).equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.et_sms_code, code);
        click(a, R.id.bt_confirm);
        // The correct code moves on to the gesture editor and passes the from extra along.
        Intent next = nextStartedActivity();
        assertEquals(GestureEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MainActivity", next.getStringExtra("from"));
    }

    @Test
    public void dynamicPasswordShowsTheTotpOfTheUserSecretAndTheDialMatchesTheLabel() throws Exception {
        logInAsAlice();
        // The 30 s step is read before launch and again after one idle second. A step boundary may
        // fall in between, so the shown code may match either step.
        long before = System.currentTimeMillis() / 30000;
        DynamicPasswordActivity a = launch(DynamicPasswordActivity.class, null);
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
        // The secret the expected code is computed from; the six shown digits must equal its TOTP.
        String secret = "JBFHX9CSUMMI2IFV";
        assertTrue(shown + " is not the TOTP of " + secret,
                shown.toString().equals(totp(secret, before)) || shown.toString().equals(totp(secret, after)));
        assertEquals(((TextView) a.findViewById(R.id.tv_count_down)).getText().toString(), String.valueOf(dial[0]));
    }

    // ---- helpers ----

    /** The server's reply to a login with this user and password (POST /eop/login/verify). */
    private JSONObject verify(String user, String password) throws Exception {
        // Builds the login body by string concatenation, so user and password must not contain
        // quotes or backslashes.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.base() + "/eop/login/verify").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"deviceType\":\"2\",\"device\":\"t\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // With the \A delimiter, next returns the whole response body as one token.
        return JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private GestureVerifyActivity verifyScreen() {
        Intent intent = new Intent(app, GestureVerifyActivity.class)
                .putExtra("type", GestureVerifyActivity.GestureTypeVerify).putExtra("from", "MainActivity");
        return launch(GestureVerifyActivity.class, intent);
    }

    /** The gesture pad (GestureDrawline) inside the screen's gesture_container. */
    private static View pad(Activity a) throws Exception {
        // The pad is the first child of the container's first child. Its width is waited for
        // because draw divides that width into the grid.
        final ViewGroup content = (ViewGroup) ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
        waitUntil(() -> content.getChildAt(0).getWidth() > 0);
        return content.getChildAt(0);
    }

    /** Draws through the grid points (1-9, row by row, centred square grid of the pad). */
    private static void draw(View pad, int... points) {
        // For a 900 by 1200 pad, cell is 300, left is 0 and top is 150. Point 6 (column 2, row 1)
        // then lands at x = 750, y = 600.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        float left = (pad.getWidth() - 3 * cell) / 2;
        float top = (pad.getHeight() - 3 * cell) / 2;
        // All events share one timestamp. Moves follow the down in point order, the up is sent at
        // the last point, and idle then runs whatever the gesture posted.
        long t = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.length; i++) {
            x = left + ((points[i] - 1) % 3 + 0.5f) * cell;
            y = top + ((points[i] - 1) / 3 + 0.5f) * cell;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 6 digits) of a Base32 secret for the 30 s step. */
    private static String totp(String base32, long step) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Each Base32 character holds five bits, so 16 characters give 10 key bytes; leftover bits
        // short of a byte are dropped.
        byte[] key = new byte[base32.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (char ch : base32.toCharArray()) {
            // buffer keeps shifting left and loses high bits on overflow. This does no harm,
            // because at most 12 unconsumed bits are ever needed and the cast keeps only the low
            // eight after the shift.
            buffer = (buffer << 5) | alphabet.indexOf(ch);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                key[n++] = (byte) (buffer >> bits);
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The counter is the step written as an 8-byte big-endian value.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // Dynamic truncation: the low four bits of the last byte give an offset from 0 to 15, and
        // the 20-byte HMAC-SHA1 leaves room to read four bytes from there.
        int o = h[h.length - 1] & 0xf;
        // Masking the top bit keeps the 31-bit value non-negative.
        int value = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // Keeps the last six decimal digits, zero-padded, so 1234 becomes 001234.
        return String.format(Locale.US, "%06d", value % 1000000);
    }
}
