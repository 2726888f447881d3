/*
 * Signs the user in from a link path, with a non-cancelable progress dialog as its only UI. The
 * worker thread posts the token from the path with grant_type exchange_token. For a successful
 * response it stores the user object and access token through UserManager, then fetches circles.
 * onComplete either opens the app, or shows a toast and then the intro, and finishes this activity
 * in both cases.
 */
package com.miritec.android.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.User;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened by a merge link: trades the one-time token at the end of the link's path for a
 * session (the token grant of the sign-in endpoint), then opens the app; a token the server refuses leads to the intro.
 */
public class ExchangeTokenActivity extends Activity {
	private static final String EXTRA_PATH = "EXTRA_PATH";
	private static final String TOKEN_URL = "https://api.example/v3/oauth2/token";

	public static void start(Activity activity, String path) {
		activity.startActivity(new Intent(activity, ExchangeTokenActivity.class).putExtra(EXTRA_PATH, path));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For a path such as "/x/abc123" the token is "abc123". A trailing slash doesn't change
		// that, because empty segments are skipped.
		final String token = Uri.parse(getIntent().getStringExtra(EXTRA_PATH)).getLastPathSegment();
		// Passing false makes the dialog non-cancelable, so the user can't abandon the exchange
		// halfway through sign-in.
		new DialogAsyncTask<Void, Void, Exception>(this, getString(R.string.exchange_signing_in), false) {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					Map<String, String> form = new HashMap<>();
					form.put("grant_type", "exchange_token");
					form.put("token", token);
					ApiResponse response = ApiClient.post(ExchangeTokenActivity.this, TOKEN_URL, form);
					// A status that isSuccess rejects becomes an ApiException result, and nothing
					// is stored.
					if (!HttpStatusUtils.isSuccess(response.statusCode)) {
						return new ApiException(response.statusCode, response.message);
					}
					User user = ApiClient.getInstance().fromJson(response.body.getJSONObject("user").toString(), User.class);
					// The session is stored first and circles are fetched after it. An exception
					// from either step, or from reading the JSON, becomes the error result.
					UserManager.getInstance(ExchangeTokenActivity.this).signIn(response.body.getString("access_token"), user);
					OnboardingIntroActivity.fetchCircles(ExchangeTokenActivity.this);
					return null;
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onComplete(Exception error) {
				if (error == null) {
					OnboardingIntroActivity.openApp(ExchangeTokenActivity.this);
				} else {
					Toast.makeText(ExchangeTokenActivity.this, R.string.exchange_failed, Toast.LENGTH_LONG).show();
					OnboardingIntroActivity.start(ExchangeTokenActivity.this);
				}
				// finish runs on both paths, so this screen doesn't stay behind the one it opened.
				finish();
			}
		}.execute();
	}
}
