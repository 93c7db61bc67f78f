/*
 * Database helper for chat data: it passes the given file name and version 13 to MFDBHelper,
 * describes the session and record tables as a map from table name to column list, and treats two
 * helpers as equal when they use the same database name.
 */
package com.briroza.platform.im.db;

import android.content.Context;

import com.briroza.platform.framework.core.db.MFDBHelper;

import java.util.HashMap;
import java.util.Map;

public class IMDBHepler extends MFDBHelper {

    /**
     * 会话表名
     */
    public static final String TABLE_SESSION = "session";

    /**
     * 消息表名
     */
    public static final String TABLE_RECORD = "record";

    /**
     * 版本
     */
    private static final int DB_VERSION = 13;

    /**
     * 对话表结构
     */
    private static final String TABLE_SESSION_SQL = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT,ctype "
            + "TEXT)";

    /**
     * 消息历史记录表结构
     */
    private static final String TABLE_RECORD_SQL = "(msgId VARCHAR PRIMARY KEY, "
            + "content VARCHAR, msgFrom VARCHAR, "
            + "msgTo VARCHAR, type INTEGER, "
            + "status INTEGER, rsFlag INTEGER, "
            + "st VARCHAR, "
            + "time VARCHAR, "
            + "insertFlag INTEGER default 0)";

    public IMDBHepler(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
        this.dbName = dbName;
    }

    private String dbName;

    @Override
    protected Map<String, String> initTable() {
        // Each value is only the parenthesised column list, without a table name or CREATE
        // keyword.
        Map<String, String> tableMap = new HashMap<>();
        tableMap.put(TABLE_SESSION, TABLE_SESSION_SQL);
        tableMap.put(TABLE_RECORD, TABLE_RECORD_SQL);
        return tableMap;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check rejects null and other classes; the context passed to the
        // constructor plays no part in equality.
        return o instanceof IMDBHepler && dbName
                .equals(((IMDBHepler) o).dbName);
    }
}
