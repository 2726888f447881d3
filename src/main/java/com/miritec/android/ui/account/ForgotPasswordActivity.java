/*
 * Sends a password reset request for either an email or a phone with country code, chosen by which
 * extra started the screen. The field is prefilled from the intent and can still be edited. Each
 * tap of send builds the form from the current text and posts it under a progress dialog. On
 * success it shows a toast and closes the screen; on any failure it shows a message and stays open
 * for another try.
 */
package com.miritec.android.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to send a password reset to the account's email, or to its phone.
 */
public class ForgotPasswordActivity extends Activity {
	private static final String RESET_URL = "https://api.example/v3/users/password/reset";
	private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
	private static final String EXTRA_PHONE = "EXTRA_PHONE";
	private static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";

	public static void start(Activity activity, String email) {
		activity.startActivity(new Intent(activity, ForgotPasswordActivity.class).putExtra(EXTRA_EMAIL, email));
	}

	public static void start(Activity activity, String phone, int countryCode) {
		activity.startActivity(new Intent(activity, ForgotPasswordActivity.class).putExtra(EXTRA_PHONE, phone)
				.putExtra(EXTRA_COUNTRY_CODE, countryCode));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_activity);
		// The mode is fixed by the starting intent. Having the phone extra, even with a null
		// value, switches to phone mode.
		final boolean byPhone = getIntent().hasExtra(EXTRA_PHONE);
		final EditText account = (EditText) findViewById(R.id.forgot_password_account);
		// The field is filled from the chosen mode's extra, and a missing extra leaves it empty.
		account.setText(getIntent().getStringExtra(byPhone ? EXTRA_PHONE : EXTRA_EMAIL));
		findViewById(R.id.forgot_password_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form is built fresh on each tap, so edits made after an earlier failure are
				// the ones sent.
				final Map<String, String> params = new HashMap<String, String>();
				if (byPhone) {
					params.put("phone", account.getText().toString().trim());
					// The country code falls back to 0 when the extra is missing and is sent as
					// decimal text, so 44 becomes "44".
					params.put("countryCode", String.valueOf(getIntent().getIntExtra(EXTRA_COUNTRY_CODE, 0)));
				} else {
					params.put("email", account.getText().toString().trim());
				}
				// This constructor makes the dialog cancelable. Cancelling it stops the request
				// and skips onComplete.
				new DialogAsyncTask<Void, Void, Exception>(ForgotPasswordActivity.this, getString(R.string.saving)) {
					@Override
					protected Exception doInBackground(Void... none) {
						try {
							ApiResponse response = ApiClient.post(ForgotPasswordActivity.this, RESET_URL, params);
							// A rejected status becomes an ApiException carrying the server's
							// message, which onComplete shows.
							return HttpStatusUtils.isSuccess(response.statusCode) ? null
									: new ApiException(response.statusCode, response.message);
						} catch (Exception e) {
							return e;
						}
					}

					@Override
					protected void onComplete(Exception error) {
						if (error == null) {
							Toast.makeText(ForgotPasswordActivity.this, R.string.forgot_password_sent, Toast.LENGTH_LONG).show();
							finish();
						} else {
							// An exception with no message text falls back to the generic network
							// error string.
							Toast.makeText(ForgotPasswordActivity.this, TextUtils.isEmpty(error.getMessage())
									? getString(R.string.network_error) : error.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
	}
}
