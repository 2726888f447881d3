package com.miritec.android.swrve;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.utils.Analytics;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

/**
 * The app's side of Swrve (marketing messages). The user properties Swrve segments by (circles,
 * members, places) are kept in the SwrveManager preferences; events go through Analytics.
 */
public class SwrveManager {

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("SwrveManager", Context.MODE_PRIVATE);
	}

	/** The listener told when the user opens a Swrve push message. */
	public static ISwrvePushNotificationListener getPushCallback(Context context) {
		return new ISwrvePushNotificationListener() {
			@Override
			public void onPushNotification(Bundle msg) {
				Analytics.trackEvent("swrve-push-opened");
			}
		};
	}

	public static void updateUserProperties(Context context) {
		Circles circles = CircleManager.getInstance(context).getCircles();
		int members = 0;
		int places = 0;
		if (circles != null) {
			for (Circle circle : circles) {
				members += circle.getFamilyMembers().size();
				if (circle.hasPlacesData()) places += circle.getPlaces().size();
			}
		}
		prefs(context).edit().putInt("circles", circles == null ? 0 : circles.size())
				.putInt("members", members).putInt("places", places).apply();
	}

	/** The app went to the background: the Swrve session ends. */
	public static void onBackground(Context context) {
		prefs(context).edit().putLong("session-end", System.currentTimeMillis()).apply();
	}

	public static void onLogout(Context context) {
		prefs(context).edit().clear().apply();
	}

	public static void showRateDialog() {
		Analytics.trackEvent("swrve-rate-dialog");
	}
}
