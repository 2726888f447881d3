package com.miritec.android.ui.onboarding;

import com.miritec.android.data.map.MapLocation;

/**
 * Shows the address found for the map's centre, unless the user picked one meanwhile.
 */
class AddressUpdateListener implements MapLocation.AddressUpdateListener {

	private final OnboardingAddPlaceActivity activity;

	AddressUpdateListener(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAddressUpdate(String address) {
		if (!activity.addressPicked) {
			activity.addressView.setText(address);
		}
	}
}
