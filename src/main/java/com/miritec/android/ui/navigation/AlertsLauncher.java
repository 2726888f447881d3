package com.miritec.android.ui.navigation;

import android.app.Activity;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.ui.settings.CirclePreferencesFragment;

/**
 * Opens the alert settings of the active circle; nothing without a circle.
 */
public class AlertsLauncher {
	public static void start(Activity activity) {
		Circle circle = CircleManager.getInstance(activity).getActiveCircle();
		if (circle != null) {
			CirclePreferencesFragment.start(activity, circle);
		}
	}
}
