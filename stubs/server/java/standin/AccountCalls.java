/*
 * Stand-in for the app's backend server (test and development use only): the account calls —
 * SMS codes, forgotten and changed passwords, avatar choice (calls #6-#9, #11, #12).
 * Passwords arrive 3DES-encrypted (DESede/ECB/PKCS5Padding, Base64) with the app's shared key.
 */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Handles the account routes by looking users up in the server's State and replying through
 * StandInServer's JSON helpers. SMS codes are kept per lower-case login name in a map tied to that
 * State through a WeakHashMap. A code stays valid until a later send replaces it, or until a
 * matching reset or verify removes it.
 */
public final class AccountCalls {

    /** The app's DES3Utils.SECRET_KEY. */
    private static final String SECRET_KEY = "eop3desKey0123456789ABCD";

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Per server state: lower-case login name -> the last SMS code sent. */
    private static final Map<State, Map<String, String>> CODES = new WeakHashMap<>();

    private AccountCalls() {
    }

    static void register(final StandInServer server) {
        server.route("/eop/user/forgetPwdSms/", ex -> forgetPwdSms(server, ex));
        server.route("/eop/user/resetPwd", ex -> resetPwd(server, ex));
        server.route("/eop/user/updatePwd/", ex -> updatePwd(server, ex));
        server.route("/eop/user/avatar/", ex -> avatar(server, ex));
        server.route("/eop/sms/send/", ex -> smsSend(server, ex));
        server.route("/eop/sms/verify/", ex -> smsVerify(server, ex));
    }

    /** The last SMS code sent to this login name, or null. */
    public static String lastCode(StandInServer server, String user) {
        return codes(server).get(user.toLowerCase());
    }

    // #6 before login: no token needed. Replies the user's mobile number.
    private static void forgetPwdSms(StandInServer server, HttpExchange ex) throws IOException {
        JSONObject user = server.state().userByLogin(rest(ex, "/eop/user/forgetPwdSms/"));
        if (user == null) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "用户不存在"));
            return;
        }
        sendCode(server, user);
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", user.getString("mphone")));
    }

    // #7 before login: form empAdname, code, newPwd, checkPwd.
    private static void resetPwd(StandInServer server, HttpExchange ex) throws IOException {
        Map<String, String> form = StandInServer.form(ex);
        JSONObject user = server.state().userByLogin(String.valueOf(form.get("empAdname")));
        if (user == null) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "用户不存在"));
            return;
        }
        String login = user.getString("empAdname").toLowerCase();
        String code = form.get("code");
        if (code == null || !code.equals(codes(server).get(login))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "验证码错误"));
            return;
        }
        String newPwd = decrypt(form.get("newPwd"));
        if (newPwd == null || !newPwd.equals(decrypt(form.get("checkPwd")))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "两次输入的密码不一致"));
            return;
        }
        codes(server).remove(login);
        user.put("password", newPwd);
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "密码重置成功"));
    }

    // #8 /eop/user/updatePwd/{userId}/{3DES old}/{3DES new}; the Base64 values are not URL-encoded
    // and may hold "/", so every split of the rest is tried.
    private static void updatePwd(StandInServer server, HttpExchange ex) throws IOException {
        String sessionUser = server.userIdFor(ex);
        if (sessionUser == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String rest = rest(ex, "/eop/user/updatePwd/");
        int slash = rest.indexOf('/');
        String userId = slash < 0 ? rest : rest.substring(0, slash);
        JSONObject user = server.state().userById(userId);
        if (user == null || !userId.equals(sessionUser) || slash < 0) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "用户不存在"));
            return;
        }
        String pwds = rest.substring(slash + 1);
        String oldPwd = null;
        String newPwd = null;
        for (int i = pwds.indexOf('/'); i >= 0 && newPwd == null; i = pwds.indexOf('/', i + 1)) {
            oldPwd = decrypt(pwds.substring(0, i));
            newPwd = oldPwd == null ? null : decrypt(pwds.substring(i + 1));
        }
        if (newPwd == null || !oldPwd.equals(user.getString("password"))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "原密码错误"));
            return;
        }
        user.put("password", newPwd);
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("value", "密码修改成功"));
    }

    // #9 /eop/user/avatar/{userId}/{default|hr}: stores the choice, replies the avatar path.
    private static void avatar(StandInServer server, HttpExchange ex) throws IOException {
        String sessionUser = server.userIdFor(ex);
        if (sessionUser == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String[] parts = rest(ex, "/eop/user/avatar/").split("/");
        JSONObject user = server.state().userById(parts[0]);
        String type = parts.length > 1 ? parts[1] : "";
        if (user == null || !parts[0].equals(sessionUser) || !("default".equals(type) || "hr".equals(type))) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "头像设置失败"));
            return;
        }
        String path = user.getString("hr".equals(type) ? "hrAvatar" : "defaultAvatar");
        user.put("avatarType", type);
        user.put("avatar", path);
        StandInServer.reply(ex, 200, StandInServer.ok(true).fluentPut("objValue", path));
    }

    // #11 /eop/sms/send/{empAdname}, logged in.
    private static void smsSend(StandInServer server, HttpExchange ex) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        JSONObject user = server.state().userByLogin(rest(ex, "/eop/sms/send/"));
        if (user == null) {
            StandInServer.reply(ex, 200, StandInServer.ok(false).fluentPut("value", "用户不存在"));
            return;
        }
        sendCode(server, user);
        StandInServer.reply(ex, 200, StandInServer.ok(true));
    }

    // #12 /eop/sms/verify/{empAdname}/{code}, logged in.
    private static void smsVerify(StandInServer server, HttpExchange ex) throws IOException {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String[] parts = rest(ex, "/eop/sms/verify/").split("/");
        String login = parts[0].toLowerCase();
        boolean ok = parts.length > 1 && parts[1].equals(codes(server).get(login));
        if (ok) {
            codes(server).remove(login);
        }
        StandInServer.reply(ex, 200, StandInServer.ok(ok).fluentPut("value", ok ? "" : "验证码错误"));
    }

    private static void sendCode(StandInServer server, JSONObject user) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String login = user.getString("empAdname").toLowerCase();
        codes(server).put(login, code);
        // No text message leaves this server: the code is only printed to standard output and
        // stored for lastCode, so a tester reads it from the console.
        System.out.println("[standin] SMS code for " + login + " (" + user.getString("mphone") + "): " + code);
    }

    private static synchronized Map<String, String> codes(StandInServer server) {
        Map<String, String> codes = CODES.get(server.state());
        if (codes == null) {
            codes = Collections.synchronizedMap(new HashMap<String, String>());
            CODES.put(server.state(), codes);
        }
        return codes;
    }

    private static String rest(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    /** The plain text of a 3DES Base64 value, or null when it is not one. */
    private static String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                    .generateSecret(new DESedeKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
