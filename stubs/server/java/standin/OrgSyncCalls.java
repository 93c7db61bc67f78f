/*
 * Stand-in for the app's backend server (test and development use only): the org/user directory
 * sync (full eoop.db.zip and delta lists) and the app update file.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Full sync: GET /eop/org/full builds eoop.db (the app's UserDao schema) from State.users and
 * State.orgs, zips it with the app's password (AES) and serves it under /eop/files/org/eoop.db.zip.
 * Delta sync: GET /eop/org/delta/yyyy-MM-dd_HH:mm:ss lists the users and orgs changed at or after
 * that second, each with its flags ("1" insert, "2" update, "3" delete). The server keeps changes
 * only since it started, so an older time gets {"code":"org.outOfDeltaRange"}.
 * App update: the company reply gains "versionCode" and "apkUrl" from orgsync.json, and the APK is
 * served under /eop/files/.
 */
public final class OrgSyncCalls {

    /** The app's ZipUtils.ZIP_PASSWORD. */
    private static final String ZIP_PASSWORD = "eop_zip_pass";
    private static final String FULL_ZIP_PATH = "org/eoop.db.zip";
    private static final String[] ORG_FIELDS = {"id", "objname", "objNameML", "parentId"};
    private static final String[] USER_FIELDS = {"id", "empAdname", "empCname", "empId", "gender", "avatar",
            "mail", "mphone", "orgId", "empName_en"};
    private static final Map<State, OrgSyncCalls> SYNCS = new WeakHashMap<>();

    private final State state;
    private final long startTime = System.currentTimeMillis();
    /** Changes in time order: {"time":ms,"org":bool,"item":{fields..., "flags"}}. */
    private final List<JSONObject> changes = new ArrayList<>();

    private OrgSyncCalls(State state) {
        this.state = state;
    }

    static void register(StandInServer server) throws IOException {
        final OrgSyncCalls sync = new OrgSyncCalls(server.state());
        synchronized (SYNCS) {
            SYNCS.put(server.state(), sync);
        }
        server.route("/eop/org/full", ex -> sync.full(server, ex));
        server.route("/eop/org/delta/", ex -> sync.delta(server, ex));

        File seedFile = new File(server.state().dataDir, "orgsync.json");
        JSONObject app = JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()),
                StandardCharsets.UTF_8)).getJSONObject("app");
        server.state().company.putAll(app);
        // The APK served at apkUrl is a fixed short text rather than a real package, so the app's
        // update download succeeds but the file it gets cannot be installed.
        server.state().files.put(app.getString("apkUrl"), "stand-in APK".getBytes(StandardCharsets.UTF_8));
    }

    // ---- Changes (for tests: each is recorded with its time for the delta list) ----

    /** Adds the user (flags "1") or replaces the one with the same id (flags "2"). */
    public static void saveUser(StandInServer server, JSONObject user) {
        of(server).save(server.state().users, user, false);
    }

    /** Removes the user (flags "3"). */
    public static void deleteUser(StandInServer server, String id) {
        OrgSyncCalls sync = of(server);
        synchronized (sync) {
            Iterator<JSONObject> it = sync.state.users.iterator();
            while (it.hasNext()) {
                if (it.next().getString("id").equals(id)) {
                    it.remove();
                }
            }
            sync.record(false, new JSONObject(true).fluentPut("id", id), "3");
        }
    }

    /** Adds the org (flags "1") or replaces the one with the same id (flags "2"). */
    public static void saveOrg(StandInServer server, JSONObject org) {
        of(server).save(server.state().orgs, org, true);
    }

    private static OrgSyncCalls of(StandInServer server) {
        synchronized (SYNCS) {
            return SYNCS.get(server.state());
        }
    }

    private synchronized void save(List<JSONObject> list, JSONObject item, boolean org) {
        String flags = "1";
        for (JSONObject old : list) {
            if (old.getString("id").equals(item.getString("id"))) {
                old.putAll(item);
                item = old;
                flags = "2";
                break;
            }
        }
        if ("1".equals(flags)) {
            list.add(item);
        }
        record(org, project(item, org ? ORG_FIELDS : USER_FIELDS), flags);
    }

    private void record(boolean org, JSONObject item, String flags) {
        changes.add(new JSONObject(true).fluentPut("time", System.currentTimeMillis()).fluentPut("org", org)
                .fluentPut("item", item.fluentPut("flags", flags)));
    }

    // ---- Calls ----

    private void full(StandInServer server, HttpExchange ex) throws Exception {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        long time;
        byte[] zip;
        synchronized (this) {
            time = System.currentTimeMillis();
            zip = buildZip();
        }
        state.files.put(FULL_ZIP_PATH, zip);
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/eop/files/" + FULL_ZIP_PATH;
        StandInServer.reply(ex, 200, new JSONObject(true).fluentPut("lastSyncTime", time)
                .fluentPut("fullOrgFilePath", url));
    }

    private void delta(StandInServer server, HttpExchange ex) throws Exception {
        if (server.userIdFor(ex) == null) {
            StandInServer.replyExpired(ex);
            return;
        }
        String text = ex.getRequestURI().getPath().substring("/eop/org/delta/".length());
        long since = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(text).getTime();
        if (since < startTime - startTime % 1000) {
            StandInServer.reply(ex, 200, new JSONObject(true).fluentPut("code", "org.outOfDeltaRange"));
            return;
        }
        // The latest change of each id wins.
        Map<String, JSONObject> orgs = new LinkedHashMap<>();
        Map<String, JSONObject> users = new LinkedHashMap<>();
        long time;
        synchronized (this) {
            time = System.currentTimeMillis();
            for (JSONObject change : changes) {
                if (change.getLongValue("time") >= since) {
                    JSONObject item = change.getJSONObject("item");
                    (change.getBooleanValue("org") ? orgs : users).put(item.getString("id"), item);
                }
            }
        }
        StandInServer.reply(ex, 200, new JSONObject(true).fluentPut("lastSyncTime", time)
                .fluentPut("orgList", orgs.values()).fluentPut("userList", users.values()));
    }

    // ---- The database file ----

    private byte[] buildZip() throws Exception {
        File dir = Files.createTempDirectory("standin-org").toFile();
        File db = new File(dir, "eoop.db");
        File zip = new File(dir, "eoop.db.zip");
        try {
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
                 Statement st = conn.createStatement()) {
                st.execute("CREATE TABLE organization (id TEXT PRIMARY KEY, objname TEXT, objNameML TEXT,"
                        + " parentId TEXT)");
                st.execute("CREATE TABLE user_info (id TEXT PRIMARY KEY, empAdname TEXT, empCname TEXT,"
                        + " empId TEXT, gender TEXT, avatar TEXT, mail TEXT, mphone TEXT, orgId TEXT,"
                        + " empName_en TEXT)");
                insertAll(conn, "organization", ORG_FIELDS, state.orgs);
                insertAll(conn, "user_info", USER_FIELDS, state.users);
            }
            ZipParameters params = new ZipParameters();
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
            new ZipFile(zip, ZIP_PASSWORD.toCharArray()).addFile(db, params);
            return Files.readAllBytes(zip.toPath());
        } finally {
            db.delete();
            zip.delete();
            dir.delete();
        }
    }

    private static void insertAll(Connection conn, String table, String[] fields, List<JSONObject> rows)
            throws Exception {
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < fields.length; i++) {
            marks.append(",?");
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " ("
                + String.join(",", fields) + ") VALUES (" + marks + ")")) {
            for (JSONObject row : rows) {
                for (int i = 0; i < fields.length; i++) {
                    ps.setString(i + 1, row.getString(fields[i]));
                }
                ps.executeUpdate();
            }
        }
    }

    private static JSONObject project(JSONObject item, String[] fields) {
        JSONObject out = new JSONObject(true);
        for (String field : fields) {
            out.put(field, item.get(field));
        }
        return out;
    }
}
