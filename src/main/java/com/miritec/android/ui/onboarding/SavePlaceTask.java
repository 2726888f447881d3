/*
 * Posts a place to its circle's places endpoint off the main thread, merges the server's copy into
 * the cached circle and reports to a BackgroundTaskListener. doInBackground stores any failure in
 * error and returns null. onPostExecute then picks the result callback or the error callback by
 * whether a place came back. A cancelled task reports only the cancellation.
 */
package com.miritec.android.ui.onboarding;

import android.content.Context;
import android.os.AsyncTask;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.Places;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.BackgroundTaskListener;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the place to its circle (the active circle when it names none) on the server and to the
 * cached circle, and tells the listener.
 */
class SavePlaceTask extends AsyncTask<Void, Void, Place> {

	private final Context context;
	private final Place place;
	private final BackgroundTaskListener<Place> listener;
	private Exception error;

	SavePlaceTask(Context context, Place place, BackgroundTaskListener<Place> listener) {
		// Only the application context is kept, so the task does not hold on to the screen that
		// started it.
		this.context = context.getApplicationContext();
		this.place = place;
		this.listener = listener;
	}

	final boolean isFinished() {
		return getStatus() == Status.FINISHED;
	}

	@Override
	protected Place doInBackground(Void... params) {
		CircleManager circleManager = CircleManager.getInstance(context);
		// A place without its own circle id is saved to whichever circle is active when the task
		// runs, not when it was created.
		String circleId = place.circleId != null ? place.circleId : circleManager.getActiveCircleId();
		Map<String, String> values = new HashMap<String, String>();
		values.put("name", place.getName());
		values.put("latitude", Double.toString(place.getLatitude()));
		values.put("longitude", Double.toString(place.getLongitude()));
		values.put("radius", Float.toString(place.getRadius()));
		values.put("address", place.getAddress());
		try {
			ApiResponse response = ApiClient.post(context, String.format(Places.BASE_URL, circleId), values);
			if (!HttpStatusUtils.isSuccess(response.statusCode)) {
				throw new ApiException(response.statusCode, response.message);
			}
			Place saved = new Place.PlaceAdapter().fromJson(response.json.toString());
			// The cache is updated only when this circle is cached. Either way the saved place is
			// returned.
			Circle circle = circleManager.getCircle(circleId);
			if (circle != null) {
				Places places = circle.getPlaces();
				places.addOrUpdate(saved);
				circle.setPlaces(places);
				circleManager.updateCircle(circle);
			}
			return saved;
		} catch (Exception e) {
			// Written on the worker thread and read in onPostExecute, which AsyncTask runs after
			// doInBackground has returned.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Place saved) {
		if (saved != null) {
			listener.onBackgroundTaskResult(saved);
		} else {
			listener.onBackgroundTaskError(error);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onBackgroundTaskCancelled();
	}
}
