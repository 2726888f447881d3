package com.miritec.android.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.services.UserService;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;

/**
 * Opened by a merge link: trades the one-time token at the end of the link's path for a
 * session, then opens the app; a token the server refuses leads to the intro.
 */
public class ExchangeTokenActivity extends Activity {
	private static final String EXTRA_PATH = "EXTRA_PATH";

	public static void start(Activity activity, String path) {
		activity.startActivity(new Intent(activity, ExchangeTokenActivity.class).putExtra(EXTRA_PATH, path));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String token = Uri.parse(getIntent().getStringExtra(EXTRA_PATH)).getLastPathSegment();
		new DialogAsyncTask<Void, Void, Exception>(this, getString(R.string.exchange_signing_in), false) {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					UserService.exchangeToken(ExchangeTokenActivity.this, token);
					CircleManager.getInstance(ExchangeTokenActivity.this).loadCircles();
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
				finish();
			}
		}.execute();
	}
}
