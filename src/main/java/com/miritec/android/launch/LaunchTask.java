package com.miritec.android.launch;

import android.content.Context;

import com.miritec.android.reminders.SyncService;
import com.miritec.android.services.UpdateService;

/**
 * Work done once per normal launch: the user's circles are fetched again and the reminders synced.
 */
public class LaunchTask implements Runnable {
	private final Context mContext;

	private LaunchTask(Context context) {
		mContext = context.getApplicationContext();
	}

	public static LaunchTask getInstance(Context context) {
		return new LaunchTask(context);
	}

	@Override
	public void run() {
		UpdateService.requestAllCircles(mContext);
		SyncService.requestSync(mContext, null);
	}
}
