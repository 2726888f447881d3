/*
 * Runs one load at a time: request cancels any earlier task, then an AsyncTask on the app executor
 * fetches the circle's alerts, parse turns them into GeofenceAlert objects owned by the signed-in
 * user, and onPostExecute hands the list to the listener on the main thread. A failed status or
 * any exception is logged and gives the listener null instead of a list, so null means failure and
 * an empty list means no alerts.
 */
package com.miritec.android.network.api.requests;

import android.content.Context;
import android.os.AsyncTask;

import com.miritec.android.AppExecutors;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofenceAlertListener;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the place alerts the signed-in user set in a circle and hands them to the listener.
 */
public class GeofenceRequestor {
	private static final String LOG_TAG = "GeofenceRequestor";
	/**
	 * Package-visible so GeofenceAlertSaver posts to the same endpoint; %s takes the circle id.
	 */
	static final String ALERTS_URL = "https://api.example/v3/circles/%s/places/alerts";

	private final Context mContext;
	private final GeofenceAlertListener mListener;
	private AsyncTask<String, Void, List<GeofenceAlert>> mTask;

	public GeofenceRequestor(Context context, GeofenceAlertListener listener) {
		// The application context is kept so the running task holds no activity.
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	/**
	 * Starts loading the circle's alerts, dropping a load still running. The flag is the
	 * callers' refresh flag: every request asks the server.
	 */
	public void request(String circleId, boolean refresh) {
		cancel();
		mTask = new AsyncTask<String, Void, List<GeofenceAlert>>() {
			@Override
			protected List<GeofenceAlert> doInBackground(String... params) {
				try {
					ApiResponse response = ApiClient.get(mContext, String.format(ALERTS_URL, params[0]));
					if (!HttpStatusUtils.isSuccess(response.statusCode)) {
						Logger.warn(LOG_TAG, "Place alerts not loaded: " + response.statusCode);
						return null;
					}
					return parse(response.body, UserManager.getInstance(mContext).getUserId());
				} catch (Exception e) {
					Logger.warn(LOG_TAG, "Place alerts not loaded: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<GeofenceAlert> alerts) {
				mListener.handleGeofenceAlerts(alerts);
			}
		}.executeOnExecutor(AppExecutors.getExecutor(), circleId);
	}

	public void cancel() {
		if (mTask != null) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the listener
			// hears nothing from a dropped load.
			mTask.cancel(true);
			mTask = null;
		}
	}

	static List<GeofenceAlert> parse(JSONObject body, String ownerId) {
		List<GeofenceAlert> alerts = new ArrayList<GeofenceAlert>();
		JSONArray members = body.optJSONArray("members");
		// Missing members or alerts arrays give an empty list; {members:[{memberId:m1,
		// alerts:[{placeId:p1, arrives:true}]}]} yields one alert for m1 and p1 with arrives true
		// and leaves false, since optBoolean defaults to false.
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject member = members.optJSONObject(i);
			JSONArray memberAlerts = member.optJSONArray("alerts");
			for (int j = 0; memberAlerts != null && j < memberAlerts.length(); j++) {
				JSONObject a = memberAlerts.optJSONObject(j);
				GeofenceAlert alert = new GeofenceAlert();
				alert.setFamilyMemberId(member.optString("memberId"));
				alert.setOwnerId(ownerId);
				alert.setPlaceId(a.optString("placeId"));
				alert.setArrives(a.optBoolean("arrives"));
				alert.setLeaves(a.optBoolean("leaves"));
				alerts.add(alert);
			}
		}
		return alerts;
	}
}
