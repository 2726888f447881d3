/*
 * Changes whether the current user shares location in one circle, working on the service's worker
 * thread. Both static starters build an intent with the same action. Only setCircleLocationSharing
 * passes a circle and a result receiver; otherwise the circle manager's active circle is used and
 * no result is sent. onHandleIntent loads the user id, circle, matching member and receiver into
 * fields, and then updateCircleShareLocation saves the preference on the server, updates the
 * member in the circle, asks UpdateService to refresh that circle and reports 1 or 2 to the
 * receiver.
 */
package com.miritec.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.User;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Analytics;

import java.util.List;

/**
 * A service that processes Set Circle Location Sharing API call asynchronously.
 */
public class LocationSharingService extends IntentService {

	/**
	 * Cleared on every handled intent, so a receiver from an earlier request is not reused.
	 */
	private ResultReceiver resultReceiver = null;

	private FamilyMember member;

	/**
	 * Set in onHandleIntent before findCurrentMember compares member ids against it.
	 */
	private String userId;

	public LocationSharingService() {
    super("LocationSharingService");
  }

	/**
	 * Returns the first member whose id equals userId, or null when the current user is not in the
	 * list.
	 */
	private FamilyMember findCurrentMember(List<FamilyMember> circleMembers) {
		for (FamilyMember fm : circleMembers)
			if (fm.getId().equals(userId))
				return fm;
		return null;
	}

	/**
	 * Sets location sharing for current user and circle. Response is sent to the given ResultReceiver.
	 */
 	public static void setCircleLocationSharing(Context context, Circle circle, boolean shareLocation, ResultReceiver resultReceiver) {
		Intent setLocationSharingIntent = new Intent(context, LocationSharingService.class);
		setLocationSharingIntent.setAction(context.getPackageName() + ".CustomIntent.ACTION_SET_LOCATION_SHARING");
		setLocationSharingIntent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		setLocationSharingIntent.putExtra(".CustomIntent.EXTRA_SHARE_LOCATION", shareLocation);
		setLocationSharingIntent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", resultReceiver);
		context.startService(setLocationSharingIntent);
	}

	/**
	 * Sets location sharing for current user in the circle the circle manager provides by default.
	 */
	public static void setLocationSharing(Context context, boolean shareLocation) {
		Intent setLocationSharingIntent = new Intent(context, LocationSharingService.class);
		setLocationSharingIntent.setAction(context.getPackageName() + ".CustomIntent.ACTION_SET_LOCATION_SHARING");
		setLocationSharingIntent.putExtra(".CustomIntent.EXTRA_SHARE_LOCATION", shareLocation);
		context.startService(setLocationSharingIntent);
	}

	/**
	 * When no matching member was found, only the circle refresh runs and no local flag changes.
	 */
	private void applyShareLocation(Circle circle, boolean state) {
		if (member != null) {
			member.features.shareLocation = state;
			circle.updateFamilyMember(member);
		}
		UpdateService.updateCircle(this, circle);
	}

	/**
	 * Updates share location for given circle.
	 */
	public void updateCircleShareLocation(Circle circle, boolean state) {
		Analytics.track("circle-share-" + (state? "on": "off"));

		Bundle resultData = null;
		// 1 = success, 2 = failure
		int resultCode = 2;
		// If savePreferenceForCircle throws ApiException, applyShareLocation is skipped, so the
		// local circle keeps its old state and the receiver gets code 2 with the exception message
		// under EXTRA_MESSAGE.
		try {
			User.savePreferenceForCircle(this, circle.getId(), "shareLocation", state? "1": "0");

			applyShareLocation(circle, state);

			resultCode = 1;
		} catch (ApiException e) {
			resultCode = 2;
			resultData = new Bundle();
			resultData.putString(".CustomIntent.EXTRA_MESSAGE", e.getLocalizedMessage());
		}
		// Without a receiver the outcome is not reported anywhere.
		if (resultReceiver != null)
			resultReceiver.send(resultCode, resultData);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".CustomIntent.ACTION_SET_LOCATION_SHARING")) {
			// Intents that lack the share-location extra are ignored entirely.
			if (intent.hasExtra(".CustomIntent.EXTRA_SHARE_LOCATION")) {
				CircleManager circleManager = CircleManager.getInstance(this);
				userId = UserManager.getInstance(this).getUserId();
				// Without EXTRA_CIRCLE the active circle is used, which is the path
				// setLocationSharing takes.
				final Circle circle = !intent.hasExtra(".CustomIntent.EXTRA_CIRCLE") ? circleManager.getActiveCircle() : intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
				member = findCurrentMember(circle.getFamilyMembers());
				final boolean shareLocation = intent.getBooleanExtra(".CustomIntent.EXTRA_SHARE_LOCATION", true);
				resultReceiver = null;
				if (intent.hasExtra(".CustomIntent.EXTRA_RESULT_RECEIVER")) {
					resultReceiver = intent.getParcelableExtra(".CustomIntent.EXTRA_RESULT_RECEIVER");
				}
				this.updateCircleShareLocation(circle, shareLocation);
			}
		}
	}
}
