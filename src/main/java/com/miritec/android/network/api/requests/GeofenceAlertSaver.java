/*
 * Turns one GeofenceAlert into a form and posts it to the circle's alerts URL, raising
 * ApiException for I/O or JSON failures and for any non-success status with the server's message.
 */
package com.miritec.android.network.api.requests;

import android.content.Context;

import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Saves one place alert of the signed-in user to the server.
 */
public class GeofenceAlertSaver {

	public static void save(Context context, String circleId, GeofenceAlert alert) throws ApiException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("placeId", alert.getPlaceId());
		params.put("userId", alert.getFamilyMemberId());
		// Flags travel as 1 and 0, not true and false.
		params.put("arrives", alert.isArrives() ? "1" : "0");
		params.put("leaves", alert.isLeaves() ? "1" : "0");
		ApiResponse response;
		try {
			response = ApiClient.post(context, String.format(GeofenceRequestor.ALERTS_URL, circleId), params);
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}
		if (!HttpStatusUtils.isSuccess(response.statusCode)) {
			throw new ApiException(response.statusCode, response.message);
		}
	}
}
