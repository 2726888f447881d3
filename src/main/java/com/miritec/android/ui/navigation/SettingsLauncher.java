/*
 * Forwards to the settings fragment's own start method; no circle or user check happens here.
 */
package com.miritec.android.ui.navigation;

import android.app.Activity;

import com.miritec.android.ui.settings.SettingsFragment;

/**
 * Opens the user's settings.
 */
public class SettingsLauncher {
	public static void start(Activity activity) {
		SettingsFragment.start(activity);
	}
}
