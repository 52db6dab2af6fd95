/*
 * Static string helpers over the app's default preferences. The write uses commit, which is
 * synchronous, so a read right after a write sees the new value.
 */
package com.evnotro.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 读写应用默认 SharedPreferences 中的字符串。
 */
public class SharedPreferencesUtils {

	public static String getPrefString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
