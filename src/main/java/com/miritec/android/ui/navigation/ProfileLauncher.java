package com.miritec.android.ui.navigation;

import android.app.Activity;

import com.miritec.android.ui.members.MemberActions;

/**
 * Opens the user's own profile for editing.
 */
public class ProfileLauncher {
	public static void start(Activity activity) {
		MemberActions.openEditProfile(activity);
	}
}
