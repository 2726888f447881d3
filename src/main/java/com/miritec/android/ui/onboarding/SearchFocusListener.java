package com.miritec.android.ui.onboarding;

import android.view.View;

/**
 * Scrolls the search field to the top when it gets the focus, so the list shows below it.
 */
class SearchFocusListener implements View.OnFocusChangeListener {

	private final OnboardingAddEmergencyContactsActivity activity;

	SearchFocusListener(OnboardingAddEmergencyContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			activity.scrollView.smoothScrollTo(0, v.getTop());
		}
	}
}
