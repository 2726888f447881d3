/*
 * Posts a help alert for one circle, adding latitude, longitude and accuracy from the last
 * location the dispatcher kept, when it has one. On success it records an analytics event and
 * starts a background refresh of that circle's notification cards. Failures are only logged; the
 * caller gets no result either way.
 */
package com.miritec.android.managers;

import android.content.Context;
import android.location.Location;

import com.miritec.android.location.LocationDispatch;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends a help alert (panic) to a circle, with the device's last location when there is one.
 */
public class PanicManager {

	/** Blocks on the network: call it off the main thread. */
	public static void sendPanic(Context context, String circleId) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Without a kept location the alert is still sent, just with no coordinates.
		Location location = LocationDispatch.getStickyLocation(context);
		if (location != null) {
			params.put("latitude", location.getLatitude());
			params.put("longitude", location.getLongitude());
			params.put("accuracy", location.getAccuracy());
		}
		try {
			ApiResponse response = ApiClient.post(context, String.format("https://api.example/v3/circles/%s/panic", circleId), params);
			if (HttpStatusUtils.isSuccess(response.statusCode)) {
				Analytics.trackEvent("panic-sent");
				NotificationCenterManager.getInstance(context).refreshNotifications(circleId);
			} else {
				Logger.warn("PanicManager", "Help alert refused: " + response.message);
			}
		} catch (IOException | JSONException e) {
			Logger.warn("PanicManager", "Help alert not sent: " + e);
		}
	}
}
