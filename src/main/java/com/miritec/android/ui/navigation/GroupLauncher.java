/*
 * Launches the circle list by handing its fragment class to the shared fragment-hosting activity,
 * with null as the third argument.
 */
package com.miritec.android.ui.navigation;

import android.app.Activity;

import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.settings.CircleListFragment;

/**
 * Opens the list of the user's circles.
 */
public class GroupLauncher {
	public static void start(Activity activity) {
		MainFragmentActivity.start(activity, CircleListFragment.class, null);
	}
}
