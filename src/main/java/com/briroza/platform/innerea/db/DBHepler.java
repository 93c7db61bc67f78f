/*
 * Defines the session and gps_log tables for a database opened through MFDBHelper with an account
 * string and DB_VERSION; initTable hands the parent a map from table name to column definition.
 */
package com.briroza.platform.innerea.db;

import android.content.Context;

import com.briroza.platform.framework.core.db.MFDBHelper;

import java.util.HashMap;
import java.util.Map;

public class DBHepler extends MFDBHelper {

    public final static int DB_VERSION = 11;

    public final static String Table_SESSION = "session";

    public final static String Table_LOG = "gps_log";


    private final static String TABLE_SESSION_SQL = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT,ctype TEXT)";

    public DBHepler(Context context, String accountNo) {
        super(context, accountNo, null, DB_VERSION);
    }

    /**
     * DBManager fills day with yyyy-MM-dd text and time with HH:mm:ss text, both split from one
     * timestamp.
     */
    public final static String Table_LOG_SQL = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT,time TEXT)";

    @Override
    protected Map<String, String> initTable() {
        Map<String, String> tableMap = new HashMap<String, String>();

        tableMap.put(Table_SESSION , TABLE_SESSION_SQL);

        tableMap.put(Table_LOG , Table_LOG_SQL);

        return tableMap;
    }
}
