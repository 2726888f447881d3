package com.miritec.android.fue.LoginScreens;

import android.app.Activity;
import android.content.Intent;

import com.miritec.android.fue.MapScreen.QuestionsMapActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;

/**
 * The first-user experience's intro: signs in as the plain intro does, then asks its questions
 * on the map.
 */
public class FueIntroActivity extends OnboardingIntroActivity {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, FueIntroActivity.class));
	}

	@Override
	protected void onSignedIn() {
		QuestionsMapActivity.start(this);
		finish();
	}
}
