/*
 * Keeps per-user key/value settings in a SharedPreferences file named after the user ID given to
 * initialize. Until initialize runs, reads return empty values and writes are skipped.
 */
package com.briroza.platform.framework.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class UserSPHelper {
	
	/**
	 * Calling this again with another userId moves all later reads and writes to that user's file.
	 */
	public static void initialize(Context context, String userId) {
		sp = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
	}

	private static SharedPreferences sp;

	public static Set<String> getStringSet(String key) {
		if (sp == null) {
			return new HashSet<String>();
		}
		return sp.getStringSet(key, new HashSet<String>());
	}

	public static void setStringSet(String key, Set<String> value) {
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putStringSet(key, value);
		editor.apply();
	}

	public static String getString(String key) {

		if (sp == null) {
			return "";
		}
		return sp.getString(key, "");
	}

	public static void setString(String key, String value) {
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}

}
