package com.miritec.android.data;

import android.content.Context;

/**
 * App-wide display settings kept on the device.
 */
public class AppSettings {
	private static final String PREFS = "app_settings";
	private static final String KEY_ONBOARDING_HEADER_HIDDEN = "onboarding_header_hidden";

	/**
	 * Whether the onboarding screens leave out their explanatory header (shown unless set).
	 */
	public static boolean isOnboardingHeaderHidden(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean(KEY_ONBOARDING_HEADER_HIDDEN, false);
	}
}
