/*
 * Stand-in for the IDsManager one-time-password SDK: computes 6-digit TOTP codes (RFC 6238,
 * HMAC-SHA1, 30-second steps) from a shared secret and reports a fresh one every second.
 */
package com.idsmanager.otplibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OtpToken {

    public interface OnGetOtpTokenClickImpl {
        void onErrorMessage(String message);

        void onGetOtpToken(String otpToken, int termDuration);
    }

    private static final int STEP_SECONDS = 30;
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static Handler handler;
    private static Runnable ticker;

    private OtpToken() {
    }

    /** Nothing to set up: the codes are computed locally. */
    public static void init(Context context) {
    }

    /**
     * Reports the current code and the seconds it stays valid to {@code callback} on the main
     * thread, then again every second until {@link #stopOpt()}. A missing secret is reported to
     * {@code onErrorMessage} instead.
     */
    public static void getOtpToken(String secret, final OnGetOtpTokenClickImpl callback) {
        stopOpt();
        if (callback == null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        if (secret == null || secret.trim().isEmpty()) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onErrorMessage("The OTP secret is empty");
                }
            });
            return;
        }
        final byte[] key = keyFor(secret);
        ticker = new Runnable() {
            @Override
            public void run() {
                if (ticker != this) {
                    return;
                }
                long seconds = System.currentTimeMillis() / 1000;
                String code;
                try {
                    code = totp(key, seconds / STEP_SECONDS);
                } catch (GeneralSecurityException e) {
                    callback.onErrorMessage(e.getMessage());
                    return;
                }
                callback.onGetOtpToken(code, (int) (STEP_SECONDS - seconds % STEP_SECONDS));
                handler.postDelayed(this, 1000);
            }
        };
        runOnMain(ticker);
    }

    /** Stops the reports started by {@link #getOtpToken}. */
    public static void stopOpt() {
        if (handler != null && ticker != null) {
            handler.removeCallbacks(ticker);
        }
        ticker = null;
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /** The secret as Base32 (RFC 4648) when it is valid Base32, else its UTF-8 bytes. */
    static byte[] keyFor(String secret) {
        byte[] decoded = decodeBase32(secret);
        return decoded != null && decoded.length > 0 ? decoded : secret.getBytes(Charset.forName("UTF-8"));
    }

    /** Decodes Base32 ignoring case, spaces and '=' padding; returns null on any other character. */
    private static byte[] decodeBase32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase(Locale.US).toCharArray()) {
            if (c == '=' || Character.isWhitespace(c)) {
                continue;
            }
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) {
                return null;
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /** The 6-digit HOTP code (RFC 4226) for {@code counter}. */
    static String totp(byte[] key, long counter) throws GeneralSecurityException {
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(message);
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        return String.format(Locale.US, "%06d", binary % 1000000);
    }
}
