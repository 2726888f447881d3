package com.miritec.android.messaging;

/**
 * Geofence (place) requests waiting to go to the server: content://<pkg>.geofencerequests/requests.
 */
public class BaseGeofenceRequestProvider extends RequestsProvider {
	public BaseGeofenceRequestProvider() {
		super("geofencerequests");
	}
}
