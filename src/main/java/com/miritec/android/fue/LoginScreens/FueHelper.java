package com.miritec.android.fue.LoginScreens;

/**
 * Whether signed-out users get the first-user experience (sign-in followed by the questions on
 * the map) instead of the plain intro. This build ships the plain intro.
 */
public class FueHelper {
	private static final boolean FUE_ENABLED = false;

	public static boolean isFueEnabled() {
		return FUE_ENABLED;
	}
}
