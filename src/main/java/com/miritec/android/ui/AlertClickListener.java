package com.miritec.android.ui;

import android.view.View;

import com.miritec.android.utils.Analytics;

/**
 * A tap on the dimmed screen cancels the check-in request before it goes out.
 */
class AlertClickListener implements View.OnClickListener {
	private final RequestUserAlert activity;

	AlertClickListener(RequestUserAlert activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Analytics.logEvent("avatar-bar-request-cancel");
		activity.finish();
	}
}
