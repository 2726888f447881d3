package com.miritec.android.ui.onboarding;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Takes the picked address as the place's address and moves the place (and the map) to where the
 * geocoder finds it; the place stays where it is when the address can't be found (or the device
 * has no geocoder).
 */
class AddressLookupTask extends AsyncTask<String, Void, Address> {

	private final OnboardingAddPlaceActivity activity;
	private String address;

	AddressLookupTask(OnboardingAddPlaceActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Address doInBackground(String... params) {
		address = params[0];
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = new Geocoder(activity, Locale.getDefault()).getFromLocationName(address, 1);
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (IOException e) {
			Logger.warn(OnboardingAddPlaceActivity.class.getSimpleName(), "Address lookup failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Address found) {
		activity.place.address1 = address;
		activity.place.address2 = null;
		if (found != null && found.hasLatitude() && found.hasLongitude()) {
			LatLng point = new LatLng(found.getLatitude(), found.getLongitude());
			activity.place.setPoint(point);
			if (activity.map != null) {
				activity.map.moveCamera(CameraUpdateFactory.newLatLng(point));
			}
		}
	}
}
