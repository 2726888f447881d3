/*
 * Keeps one boolean in its own preferences file: isFirstLaunch reads true until clearFirstLaunch
 * has run once, and stays false after that until the app's data is wiped.
 */
package com.miritec.android.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the app has been launched before.
 */
public class LaunchPreferences {
	private static final String PREFS = "launch_preferences";
	private static final String KEY_FIRST_LAUNCH = "first_launch";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isFirstLaunch(Context context) {
		return prefs(context).getBoolean(KEY_FIRST_LAUNCH, true);
	}

	public static void clearFirstLaunch(Context context) {
		prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
	}
}
