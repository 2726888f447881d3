package com.miritec.android.ui;

import android.support.v7.app.ActionBar;

/**
 * The map selection was cleared: the circle list is back in the toolbar.
 */
class MemberClearedRunnable implements Runnable {
	private final MainMapActivity activity;

	MemberClearedRunnable(MainMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			activity.actionBarHelper.setListMode(true);
		}
	}
}
