package com.miritec.android.ui;

import com.miritec.android.services.InstantLocationService;

/**
 * The overlay's time is up without a cancel: the member is asked for a check-in and the overlay
 * closes.
 */
class AlertTimeoutRunnable implements Runnable {
	private final RequestUserAlert activity;

	AlertTimeoutRunnable(RequestUserAlert activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.isFinishing()) {
			return;
		}
		if (activity.circle != null && activity.familyMember != null) {
			InstantLocationService.requestLocation(activity, activity.familyMember.getId(), activity.circle.getId());
		}
		activity.finish();
	}
}
