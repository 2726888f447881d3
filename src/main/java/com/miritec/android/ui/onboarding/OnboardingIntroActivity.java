/*
 * Signs a user in from two text fields and opens the app. A click checks the fields, then
 * SignInTask runs UserService.signIn and fetchCircles off the main thread behind a progress
 * dialog. Its onComplete either shows the error or calls onSignedIn. onSignedIn then runs openApp,
 * which starts the launch work, the background service and push registration before choosing
 * onboarding or the map, and then the activity finishes. start, openApp and fetchCircles are
 * static, so they can be called without an instance of this screen.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.OnboardingManager;
import com.miritec.android.launch.LaunchTask;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.push.GcmBroadcastReceiver;
import com.miritec.android.safetymapd.service.Life360Service;
import com.miritec.android.services.UserService;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.ApiException;

/**
 * The intro for a signed-out user: signs in with email (or phone) and password through
 * UserService, loads the user's circles and opens the app.
 */
public class OnboardingIntroActivity extends NewBaseFragmentActivity {
	private EditText mUsername;
	private EditText mPassword;
	private TextView mError;

	public static void start(Activity activity) {
		// Clearing the task leaves the intro as the only screen in its task, so Back from it does
		// not return to any earlier screen.
		activity.startActivity(new Intent(activity, OnboardingIntroActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/**
	 * After sign-in: the launch's work, background location and push registration, then onboarding
	 * for a user without a circle, else the map.
	 */
	public static void openApp(Activity activity) {
		LaunchTask.getInstance(activity).run();
		activity.startService(new Intent(activity, Life360Service.class));
		GcmBroadcastReceiver.startRegistration(activity);
		GcmBroadcastReceiver.prepareDatabase(activity);
		// OnboardingManager picks between onboarding and the map only after the launch work, the
		// service and push setup have been started.
		if (OnboardingManager.isOnboardingRequired(activity)) {
			OnboardingManager.startOnboarding(activity);
		} else {
			MainMapActivity.start(activity);
		}
	}

	/**
	 * Blocking: the signed-in user's circles from the server are kept by CircleManager.
	 */
	public static void fetchCircles(Context context) throws ApiException {
		// Runs on the calling thread and may throw from the circles request. If anything throws
		// before the end, onFetchSucceeded is not reached, so the manager is marked fetched only
		// after every circle was added.
		CircleManager circleManager = CircleManager.getInstance(context);
		for (Circle circle : Circles.getAllFromApi(context)) {
			circleManager.addCircle(circle);
		}
		circleManager.onFetchSucceeded();
	}

	@Override
	public int getLayout() {
		return R.layout.onboarding_intro_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUsername = (EditText) findViewById(R.id.intro_username);
		mPassword = (EditText) findViewById(R.id.intro_password);
		mError = (TextView) findViewById(R.id.intro_error);
		findViewById(R.id.intro_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is trimmed but the password is kept as typed, so leading or
				// trailing spaces stay part of it. An empty field after that shows the
				// missing-fields message and starts no task.
				String username = mUsername.getText().toString().trim();
				String password = mPassword.getText().toString();
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					mError.setText(R.string.intro_missing_fields);
				} else {
					new SignInTask(username, password).execute();
				}
			}
		});
	}

	/**
	 * Signed in, with the circles loaded.
	 */
	protected void onSignedIn() {
		// openApp launches the next screen before finish, so the intro closes only once something
		// has been started after it.
		openApp(this);
		finish();
	}

	/**
	 * Keeps the credentials only for this one attempt. A failure is returned as the result instead
	 * of thrown, so it reaches onComplete like a success does.
	 */
	private class SignInTask extends DialogAsyncTask<Void, Void, Exception> {
		private final String mUser;
		private final String mPass;

		SignInTask(String username, String password) {
			super(OnboardingIntroActivity.this, getString(R.string.intro_signing_in), false);
			mUser = username;
			mPass = password;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// signIn must succeed before fetchCircles runs. A failure in either is returned,
				// and onSignedIn is not called.
				UserService.signIn(OnboardingIntroActivity.this, mUser, mPass);
				fetchCircles(OnboardingIntroActivity.this);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onComplete(Exception error) {
			if (error != null) {
				// An exception with no message, for example one built without text, shows the
				// generic sign-in-failed string instead of an empty line.
				mError.setText(TextUtils.isEmpty(error.getLocalizedMessage())
						? getString(R.string.intro_sign_in_failed) : error.getLocalizedMessage());
			} else {
				onSignedIn();
			}
		}
	}
}
