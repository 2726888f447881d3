package com.miritec.android.ui.support;

import android.app.Activity;

import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.settings.MapOptionsFragment;

/**
 * Opens the map tools: the map layers shown over the map.
 */
public class ToolsLauncher {
	public static void start(Activity activity) {
		MainFragmentActivity.start(activity, MapOptionsFragment.class, null);
	}
}
