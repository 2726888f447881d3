/*
 * Forwards each click on its view to the activity's savePlace and holds no state of its own.
 */
package com.miritec.android.ui.onboarding;

import android.view.View;

class SaveClickListener implements View.OnClickListener {

	private final OnboardingAddPlaceActivity activity;

	SaveClickListener(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.savePlace();
	}
}
