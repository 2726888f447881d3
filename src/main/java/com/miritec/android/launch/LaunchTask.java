package com.miritec.android.launch;

import android.content.Context;

import com.miritec.android.services.UpdateService;

/**
 * Work done once per normal launch: the user's circles are fetched again.
 */
public class LaunchTask implements Runnable {
	private static LaunchTask sInstance;
	private final Context mContext;

	private LaunchTask(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized LaunchTask getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LaunchTask(context);
		}
		return sInstance;
	}

	@Override
	public void run() {
		UpdateService.requestAllCircles(mContext);
	}
}
