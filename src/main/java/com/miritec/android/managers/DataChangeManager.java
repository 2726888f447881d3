package com.miritec.android.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;

import java.util.HashSet;
import java.util.Set;

/**
 * Compares the user's circles with the ones the user last acknowledged: a circle the user was
 * removed from, or added to, is a change to tell the user about.
 */
public class DataChangeManager {
	private static final String PREFS = "data_changes";
	private static final String KEY_CIRCLES = "acknowledged_circles";
	private final Context mContext;

	private DataChangeManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static DataChangeManager getInstance(Context context) {
		return new DataChangeManager(context);
	}

	public boolean hasChanges() {
		return getStatus() != DataChangeStatus.NO_CHANGE;
	}

	/**
	 * The first look at the circles only records them. A removal is reported before an addition.
	 */
	public DataChangeStatus getStatus() {
		Set<String> current = currentCircleIds();
		Set<String> known = prefs().getStringSet(KEY_CIRCLES, null);
		if (known == null) {
			acknowledge();
			return DataChangeStatus.NO_CHANGE;
		}
		if (!current.containsAll(known)) {
			return DataChangeStatus.CIRCLE_REMOVED;
		}
		if (!known.containsAll(current)) {
			return DataChangeStatus.CIRCLE_ADDED;
		}
		return DataChangeStatus.NO_CHANGE;
	}

	/**
	 * The user has seen the change: the current circles become the known ones.
	 */
	public void acknowledge() {
		prefs().edit().putStringSet(KEY_CIRCLES, currentCircleIds()).apply();
	}

	private Set<String> currentCircleIds() {
		Set<String> ids = new HashSet<>();
		Circles circles = CircleManager.getInstance(mContext).getCircles();
		if (circles != null) {
			for (Circle circle : circles) {
				ids.add(circle.getId());
			}
		}
		return ids;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
