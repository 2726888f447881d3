/*
 * Exchanges a username and password for the partner's OAuth2 tokens by posting a password-grant
 * form, off the main thread in a DialogAsyncTask. On success, the user id, access token, refresh
 * token and expiry time go to setUserInfoFromPartner, and the activity finishes with RESULT_OK.
 * Any failure shows its message and leaves the screen open for another try.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.partner.YahooJapanManager;
import com.miritec.android.partner.YahooJapanManager.UserInfoFromPartner;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with the partner account: the partner's credentials are kept (YahooJapanManager) and
 * the screen closes with RESULT_OK; a refused sign-in shows the error and stays.
 */
public class PartnerLoginActivity extends Activity {
	private static final String PARTNER_TOKEN_URL = "https://auth.partner.example/v3/oauth2/token";

	private EditText mUsername;
	private EditText mPassword;
	private TextView mError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the intro layout, so the same field, error and button ids are looked up here.
		setContentView(R.layout.onboarding_intro_activity);
		mUsername = (EditText) findViewById(R.id.intro_username);
		mPassword = (EditText) findViewById(R.id.intro_password);
		mError = (TextView) findViewById(R.id.intro_error);
		// Set before anything else, so leaving by Back without a successful sign-in reports
		// RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		findViewById(R.id.intro_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = mUsername.getText().toString().trim();
				final String password = mPassword.getText().toString();
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					mError.setText(R.string.intro_missing_fields);
					return;
				}
				new DialogAsyncTask<Void, Void, Exception>(PartnerLoginActivity.this, getString(R.string.intro_signing_in), false) {
					@Override
					protected Exception doInBackground(Void... params) {
						try {
							Map<String, String> form = new HashMap<String, String>();
							form.put("grant_type", "password");
							form.put("username", username);
							form.put("password", password);
							ApiResponse response = ApiClient.post(PartnerLoginActivity.this, PARTNER_TOKEN_URL, form);
							// A non-success status becomes an ApiException carrying the status and
							// the server message. It is returned rather than thrown, so it takes
							// the same path as a caught exception.
							if (!HttpStatusUtils.isSuccess(response.statusCode)) {
								return new ApiException(response.statusCode, response.message);
							}
							// optLong yields 0 when expires_in is absent, and 0 is stored as is.
							// Otherwise the seconds become an absolute time in milliseconds; for
							// example, 3600 gives the current time plus 3,600,000.
							long expiresIn = response.body.optLong("expires_in");
							// getJSONObject and getString throw when user, its id or access_token
							// is missing, and that ends in the catch below. optString lets
							// refresh_token be absent.
							YahooJapanManager.setUserInfoFromPartner(PartnerLoginActivity.this, new UserInfoFromPartner(
									response.body.getJSONObject("user").getString("id"), response.body.getString("access_token"),
									response.body.optString("refresh_token"),
									expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000));
							return null;
						} catch (Exception e) {
							return e;
						}
					}

					@Override
					protected void onComplete(Exception error) {
						if (error == null) {
							setResult(RESULT_OK);
							finish();
						} else {
							mError.setText(TextUtils.isEmpty(error.getLocalizedMessage())
									? getString(R.string.intro_sign_in_failed) : error.getLocalizedMessage());
						}
					}
				}.execute();
			}
		});
	}
}
