package com.miritec.android.ui.onboarding;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * The place follows the map's centre; its address is looked up again unless the user picked one.
 */
class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

	private final OnboardingAddPlaceActivity activity;

	CameraChangeListener(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		activity.place.setPoint(position.target);
		if (!activity.addressPicked) {
			activity.startAddressUpdate();
		}
	}
}
