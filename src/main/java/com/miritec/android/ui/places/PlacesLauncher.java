package com.miritec.android.ui.places;

import android.app.Activity;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.ui.settings.PlaceAlertsSettingsFragment;

/**
 * Opens the places of the active circle, with their alerts; nothing without a circle.
 */
public class PlacesLauncher {
	public static void launch(Activity activity) {
		String circleId = CircleManager.getInstance(activity).getActiveCircleId();
		if (!TextUtils.isEmpty(circleId)) {
			PlaceAlertsSettingsFragment.start(activity, circleId);
		}
	}
}
