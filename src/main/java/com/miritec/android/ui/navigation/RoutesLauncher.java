package com.miritec.android.ui.navigation;

import android.app.Activity;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.ui.history.HistoryLauncher;

/**
 * Opens the user's own location history (routes) in the active circle; nothing without a circle.
 */
public class RoutesLauncher {
	public static void start(Activity activity) {
		String circleId = CircleManager.getInstance(activity).getActiveCircleId();
		if (!TextUtils.isEmpty(circleId)) {
			HistoryLauncher.start(activity, circleId, UserManager.getInstance(activity).getUserId());
		}
	}
}
