package com.miritec.android.utils;

import android.content.Context;

import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.User;
import com.miritec.android.models.gson.User.UnitOfMeasure;
import com.miritec.android.network.api.requests.ApiRequest;

import java.util.Collections;
import java.util.Locale;

/**
 * The user's distance units (the user's unitOfMeasure setting; before one is set, imperial in
 * the US and metric elsewhere) and distances written in them.
 */
public class DistanceUnitPreferences {
	private static final String LOG_TAG = "DistanceUnitPreferences";
	private static final float FEET_PER_METER = 3.28084f;
	private static final float FEET_PER_MILE = 5280f;

	public static UnitOfMeasure getUnitOfMeasure(Context context) {
		User user = UserManager.getInstance(context).getUser();
		if (user != null && user.unitOfMeasure != null) {
			return user.unitOfMeasure;
		}
		return Locale.US.getCountry().equals(Locale.getDefault().getCountry()) ? UnitOfMeasure.IMPERIAL : UnitOfMeasure.METRIC;
	}

	/**
	 * Keeps the units on the user here at once and saves them to the user's record on the
	 * server in the background.
	 */
	public static void setUnitOfMeasure(Context context, final UnitOfMeasure unit) {
		final Context appContext = context.getApplicationContext();
		UserManager userManager = UserManager.getInstance(appContext);
		User user = userManager.getUser();
		if (user == null) {
			return;
		}
		user.unitOfMeasure = unit;
		userManager.saveUser(user);
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					new ApiRequest(appContext).send(Collections.singletonMap("unitOfMeasure",
							unit == UnitOfMeasure.IMPERIAL ? "i" : "m"));
				} catch (ApiException e) {
					Logger.warn(LOG_TAG, "Units not saved: " + e);
				}
			}
		});
	}

	/**
	 * Metres as metres or kilometres, or feet or miles.
	 */
	public static String formatDistance(Context context, float meters) {
		if (getUnitOfMeasure(context) == UnitOfMeasure.IMPERIAL) {
			float feet = meters * FEET_PER_METER;
			return feet < FEET_PER_MILE / 10 ? context.getString(R.string.distance_feet, Math.round(feet))
					: context.getString(R.string.distance_miles, feet / FEET_PER_MILE);
		}
		return meters < 1000 ? context.getString(R.string.distance_meters, Math.round(meters))
				: context.getString(R.string.distance_kilometers, meters / 1000);
	}
}
