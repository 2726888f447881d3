/*
 * Sends Cancel through the activity's own Back handling, so both leave the add-place screen the
 * same way.
 */
package com.miritec.android.ui.onboarding;

import android.view.View;

/**
 * Leaves the screen as Back does.
 */
class CancelClickListener implements View.OnClickListener {

	private final OnboardingAddPlaceActivity activity;

	CancelClickListener(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
