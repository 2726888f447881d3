package com.miritec.android.ui;

import android.os.AsyncTask;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;

/**
 * Badges the navigation icon while the active circle's setup is unfinished: no one else in the
 * circle yet, or no place.
 */
class ProgressBadgeTask extends AsyncTask<Void, Void, Boolean> {
	private final MainMapActivity activity;

	ProgressBadgeTask(MainMapActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Circle circle = CircleManager.getInstance(activity).getActiveCircle();
		if (circle == null) {
			return false;
		}
		return circle.getMemberCount() < 2 || circle.getPlaces() == null || circle.getPlaces().size() == 0;
	}

	@Override
	protected void onPostExecute(Boolean unfinished) {
		if (!activity.isFinishing() && activity.toolbar != null) {
			activity.toolbar.setNavigationIcon(unfinished ? activity.navigationBadgeIcon : activity.navigationIcon);
		}
	}
}
