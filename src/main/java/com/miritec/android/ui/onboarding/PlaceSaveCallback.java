package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.models.gson.Place;
import com.miritec.android.ui.BackgroundTaskListener;

/**
 * A saved place ends the screen with RESULT_OK (on the next resume when it isn't in front); a
 * failure is shown.
 */
class PlaceSaveCallback implements BackgroundTaskListener<Place> {

	private final OnboardingAddPlaceActivity activity;

	PlaceSaveCallback(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBackgroundTaskResult(Place result) {
		activity.resultReady = true;
		if (activity.isRezumed()) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	@Override
	public void onBackgroundTaskError(Exception e) {
		Toast.makeText(activity, TextUtils.isEmpty(e.getMessage())
				? activity.getString(R.string.general_communication_error) : e.getMessage(),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackgroundTaskCancelled() {
	}
}
