/*
 * Static wrappers over one private SharedPreferences file, which initialize must open first. Every
 * getter and setter checks for that and falls back to a default when it has not happened. Each
 * value type is read with a fixed default for missing keys.
 */
package com.briroza.platform.framework.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences (one file for all users). UserSPHelper holds the per-user ones.
 */
public class MFSPHelper {

    private static final String FILE_NAME = "eop_config";

    /**
     * sp is null until initialize runs, and all static methods share it, so one call at startup
     * serves the whole app.
     */
    private static SharedPreferences sp;

    public static void initialize(Context context) {
        sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Before initialize, reads return empty values and writes are silently dropped.
     */
    public static String getString(String key) {
        if (sp == null) {
            return "";
        }
        // A missing key reads as the empty string, the same as a stored empty string.
        return sp.getString(key, "");
    }

    public static void setString(String key, String value) {
        if (sp == null) {
            return;
        }
        // apply changes the in-memory value at once and writes the file in the background, so a
        // following get already sees the new value.
        sp.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        if (sp == null) {
            return def;
        }
        return sp.getBoolean(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        if (sp == null) {
            return;
        }
        sp.edit().putBoolean(key, value).apply();
    }

    public static int getInteger(String key) {
        if (sp == null) {
            return 0;
        }
        // A missing key reads as 0, which cannot be told apart from a stored 0; getLong works the
        // same way.
        return sp.getInt(key, 0);
    }

    public static void setInteger(String key, int value) {
        if (sp == null) {
            return;
        }
        sp.edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        if (sp == null) {
            return 0;
        }
        return sp.getLong(key, 0);
    }

    public static void setLong(String key, long value) {
        if (sp == null) {
            return;
        }
        sp.edit().putLong(key, value).apply();
    }
}
