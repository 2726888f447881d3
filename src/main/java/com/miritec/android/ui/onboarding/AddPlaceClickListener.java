/*
 * Starts the address picker from the onboarding place screen with request code 1, seeded with the
 * address text that screen currently shows.
 */
package com.miritec.android.ui.onboarding;

import android.view.View;

import com.miritec.android.places.AddressPicker;

/**
 * Opens the address picker (request 1) with the address shown.
 */
class AddPlaceClickListener implements View.OnClickListener {

	private final OnboardingAddPlaceActivity activity;

	AddPlaceClickListener(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AddressPicker.startForResult(activity, 1, activity.addressView.getText().toString());
	}
}
