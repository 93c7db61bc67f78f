/*
 * SQLiteOpenHelper base whose subclasses supply a table map. onCreate creates each table that is
 * absent, and onUpgrade drops every listed table and recreates it, so an upgrade discards all
 * stored rows.
 */
package com.briroza.platform.framework.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * Base helper: subclasses list their tables in initTable() as name -> "(column defs)".
 */
public abstract class MFDBHelper extends SQLiteOpenHelper {

    public MFDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected abstract Map<String, String> initTable();

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, String> table : initTable().entrySet()) {
            // Builds "CREATE TABLE IF NOT EXISTS name (…)", so each map value must include its own
            // parentheses.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getKey() + " " + table.getValue());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : initTable().keySet()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
