package com.miritec.android.data;

import android.app.Activity;
import android.content.Context;

import com.miritec.android.models.gson.User;
import com.miritec.android.ui.onboarding.OnboardingAddCircleActivity;

/**
 * A signed-in user who belongs to no circle yet is onboarded: the first step creates a circle.
 */
public class OnboardingManager {

	public static boolean isOnboardingRequired(Context context) {
		return User.isAuthenticated(context) && !CircleManager.getInstance(context).hasCircles();
	}

	public static void startOnboarding(Activity activity) {
		OnboardingAddCircleActivity.start(activity, true);
	}
}
