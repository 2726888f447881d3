package com.miritec.android.data.geofence;

import com.miritec.android.models.gson.GeoFenceViolation;

import java.util.List;

/**
 * Receives what a GeofenceRequestor loads, on the main thread.
 */
public interface GeofenceAlertListener {
	/**
	 * The circle's place alerts; null when they could not be loaded.
	 */
	void handleGeofenceAlerts(List<GeofenceAlert> alerts);

	void handleGeofenceViolation(GeoFenceViolation violation);
}
