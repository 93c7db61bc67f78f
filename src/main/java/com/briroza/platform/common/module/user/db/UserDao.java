/*
 * Reads and updates the local org/user directory through one shared database handle. getDatabase
 * opens the file on demand and again after deleteDb has closed it. Each update method applies one
 * delta item, deleting on flag "3" and otherwise inserting or replacing the whole row by id. The
 * read methods check that the file exists, then map each column back into new OrganizationTree or
 * UserInfo objects; the update methods open the file directly, so it must already be present.
 */
package com.briroza.platform.common.module.user.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.common.module.organization.entities.OrganizationTree;
import com.briroza.platform.common.module.user.entities.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The org/user directory: the SQLite file SD_DOWNLOAD/eoop.db that OrgUtil unzips from the server's
 * eoop.db.zip and then keeps up to date with the delta lists. The server builds the file with
 * these two tables:
 * <pre>
 * organization (id TEXT PRIMARY KEY, objname TEXT, objNameML TEXT, parentId TEXT)
 * user_info (id TEXT PRIMARY KEY, empAdname TEXT, empCname TEXT, empId TEXT, gender TEXT,
 *            avatar TEXT, mail TEXT, mphone TEXT, orgId TEXT, empName_en TEXT)
 * </pre>
 * Delta items carry flags "1" (insert), "2" (update) or "3" (delete). Reads give null or an empty
 * list while there is no file yet.
 */
public class UserDao {

    private static final String DB_PATH = CommConstants.SD_DOWNLOAD + "eoop.db";
    private static final String TABLE_ORG = "organization";
    private static final String TABLE_USER = "user_info";
    private static final String FLAG_DELETE = "3";

    private static UserDao instance;

    /**
     * Shared by all callers; null before first use and after deleteDb.
     */
    private SQLiteDatabase db;

    /**
     * Synchronized so two threads asking at once get the same instance.
     */
    public static synchronized UserDao getInstance(Context context) {
        if (instance == null) {
            instance = new UserDao();
        }
        return instance;
    }

    /**
     * The open database; it is opened again on first use after deleteDb().
     */
    public synchronized SQLiteDatabase getDatabase() {
        // Also replaces a handle that was closed elsewhere. OPEN_READWRITE without a create flag
        // needs the file to exist; otherwise openDatabase throws.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    /**
     * Closes and deletes the local file.
     */
    public synchronized void deleteDb() {
        // Closing and clearing the handle first means the next getDatabase opens whatever file is
        // then at DB_PATH instead of returning the old handle.
        if (db != null) {
            db.close();
            db = null;
        }
        // deleteDatabase also removes SQLite's side files such as the journal.
        SQLiteDatabase.deleteDatabase(new File(DB_PATH));
    }

    public void updateOrgByFlags(OrganizationTree org) {
        // Only flag "3" deletes by id; any other value, including null, "1" or "2", falls through
        // to the upsert below, so insert and update share one path.
        if (FLAG_DELETE.equals(org.getFlags())) {
            getDatabase().delete(TABLE_ORG, "id = ?", new String[]{org.getId()});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", org.getId());
        values.put("objname", org.getObjname());
        values.put("objNameML", org.getObjNameML());
        values.put("parentId", org.getParentId());
        // CONFLICT_REPLACE on the id key rewrites the whole row, so a null getter stores NULL
        // instead of keeping the old value. Example: an item with only id and objname set clears
        // objNameML and parentId.
        getDatabase().insertWithOnConflict(TABLE_ORG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUserByFlags(UserInfo user) {
        if (FLAG_DELETE.equals(user.getFlags())) {
            getDatabase().delete(TABLE_USER, "id = ?", new String[]{user.getId()});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", user.getId());
        values.put("empAdname", user.getEmpAdname());
        values.put("empCname", user.getEmpCname());
        values.put("empId", user.getEmpId());
        values.put("gender", user.getGender());
        values.put("avatar", user.getAvatar());
        values.put("mail", user.getMail());
        values.put("mphone", user.getMphone());
        values.put("orgId", user.getOrgId());
        values.put("empName_en", user.getEmpName_en());
        // Same replace rule as for orgs. openFireToken, callCount, change_user_name, secret and
        // flags are not stored.
        getDatabase().insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public UserInfo getUserInfoById(String id) {
        List<UserInfo> users = queryUsers("id = ?", new String[]{id});
        // Gives the first match, or null when there is none or no file yet; with id as the primary
        // key there is at most one row.
        return users.isEmpty() ? null : users.get(0);
    }

    public OrganizationTree getOrganizationByOrgId(String orgId) {
        List<OrganizationTree> orgs = queryOrgs("id = ?", new String[]{orgId});
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    /**
     * A null selection returns every row, in no set order; the list is empty when the file is
     * missing.
     */
    public List<OrganizationTree> getAllOrganizations() {
        return queryOrgs(null, null);
    }

    public List<UserInfo> getAllUsers() {
        return queryUsers(null, null);
    }

    private List<OrganizationTree> queryOrgs(String selection, String[] args) {
        List<OrganizationTree> list = new ArrayList<>();
        // Checking first keeps openDatabase from throwing before the file has been downloaded; an
        // empty list is returned instead.
        if (!new File(DB_PATH).exists()) {
            return list;
        }
        // Columns are looked up by name, so their order in the server-built file does not matter.
        Cursor c = getDatabase().query(TABLE_ORG, null, selection, args, null, null, null);
        while (c.moveToNext()) {
            OrganizationTree org = new OrganizationTree();
            org.setId(c.getString(c.getColumnIndex("id")));
            org.setObjname(c.getString(c.getColumnIndex("objname")));
            org.setObjNameML(c.getString(c.getColumnIndex("objNameML")));
            org.setParentId(c.getString(c.getColumnIndex("parentId")));
            list.add(org);
        }
        c.close();
        return list;
    }

    private List<UserInfo> queryUsers(String selection, String[] args) {
        List<UserInfo> list = new ArrayList<>();
        if (!new File(DB_PATH).exists()) {
            return list;
        }
        Cursor c = getDatabase().query(TABLE_USER, null, selection, args, null, null, null);
        while (c.moveToNext()) {
            UserInfo user = new UserInfo();
            user.setId(c.getString(c.getColumnIndex("id")));
            user.setEmpAdname(c.getString(c.getColumnIndex("empAdname")));
            user.setEmpCname(c.getString(c.getColumnIndex("empCname")));
            user.setEmpId(c.getString(c.getColumnIndex("empId")));
            user.setGender(c.getString(c.getColumnIndex("gender")));
            user.setAvatar(c.getString(c.getColumnIndex("avatar")));
            user.setMail(c.getString(c.getColumnIndex("mail")));
            user.setMphone(c.getString(c.getColumnIndex("mphone")));
            user.setOrgId(c.getString(c.getColumnIndex("orgId")));
            user.setEmpName_en(c.getString(c.getColumnIndex("empName_en")));
            list.add(user);
        }
        c.close();
        return list;
    }
}
