package com.miritec.android.ui;

import android.view.View;

import com.miritec.android.R;
import com.miritec.android.coachmarks.CoachMarkOverlay;

/**
 * Once the toolbar menu is laid out, the second coach mark step points at its check-in and
 * notifications buttons.
 */
class ShowCoachMarksRunnable implements Runnable {
	private final MainMapActivity activity;

	ShowCoachMarksRunnable(MainMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		CoachMarkOverlay overlay = new CoachMarkOverlay(activity);
		View checkIn = activity.findViewById(R.id.action_checkin);
		if (checkIn != null) {
			overlay.addTarget(checkIn, R.string.coachmark_map_checkin);
		}
		View notifications = activity.findViewById(R.id.action_notifications);
		if (notifications != null) {
			overlay.addTarget(notifications, R.string.coachmark_map_notifications);
		}
		activity.coachMarkFlipper.addOverlay(overlay, 1);
	}
}
