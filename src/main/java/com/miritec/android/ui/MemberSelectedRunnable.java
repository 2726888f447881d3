package com.miritec.android.ui;

import android.support.v7.app.ActionBar;

/**
 * A member was selected on the map: the circle list leaves the toolbar.
 */
class MemberSelectedRunnable implements Runnable {
	private final MainMapActivity activity;

	MemberSelectedRunnable(MainMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			activity.actionBarHelper.setListMode(false);
		}
	}
}
