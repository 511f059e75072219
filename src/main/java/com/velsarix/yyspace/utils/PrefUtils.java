/*
 * Reads and writes strings and booleans in one private SharedPreferences file named by PREF_NAME,
 * opened from the given context on each call.
 */
package com.velsarix.yyspace.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 *功能：SharedPreferences工具类
 *
 */
public class PrefUtils {

	private static final String PREF_NAME = "config";

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue, Context ctx) {
		// defValue comes back when the key is absent.
		return getPrefs(ctx).getString(key, defValue);
	}

	public static void putString(String key, String value, Context ctx) {
		// commit writes synchronously and its boolean result is not checked.
		getPrefs(ctx).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue, Context ctx) {
		return getPrefs(ctx).getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value, Context ctx) {
		getPrefs(ctx).edit().putBoolean(key, value).commit();
	}
}
