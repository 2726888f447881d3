package com.miritec.android.ui.navigation;

import android.app.Activity;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.ui.account.AccountIntents;

/**
 * Opens the screen that invites someone to the active circle; nothing without a circle.
 */
public class InviteLauncher {
	public static void start(Activity activity) {
		String circleId = CircleManager.getInstance(activity).getActiveCircleId();
		if (!TextUtils.isEmpty(circleId)) {
			AccountIntents.startAddMember(activity, circleId);
		}
	}
}
