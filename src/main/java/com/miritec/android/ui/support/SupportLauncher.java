/*
 * Builds a mailto intent addressed to the support address, with a preset subject, and hands it to
 * whichever app answers SENDTO.
 */
package com.miritec.android.ui.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.miritec.android.R;

/**
 * Opens a mail to the support address.
 */
public class SupportLauncher {
	public static void start(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_subject));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to take the mail, the toast shows the support address itself instead.
			Toast.makeText(activity, R.string.support_email, Toast.LENGTH_LONG).show();
		}
	}
}
