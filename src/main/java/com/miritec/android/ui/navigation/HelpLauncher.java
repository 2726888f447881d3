/*
 * Delegates straight to the help alert screen's own start method, adding no checks of its own.
 */
package com.miritec.android.ui.navigation;

import android.app.Activity;

import com.miritec.android.ui.emergencycontacts.HelpAlertActivity;

/**
 * Opens the help alert.
 */
public class HelpLauncher {
	public static void start(Activity activity) {
		HelpAlertActivity.start(activity);
	}
}
