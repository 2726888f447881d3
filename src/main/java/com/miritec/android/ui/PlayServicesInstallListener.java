/*
 * Handles the positive button of the Play services prompt by opening the store listing for the
 * services package. It tries the store app's market scheme first and, when no activity takes that,
 * falls back to the web page.
 */
package com.miritec.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Yes" on the Play services prompt: opens the store page of Google Play services.
 */
class PlayServicesInstallListener implements DialogInterface.OnClickListener {
	private static final String PACKAGE = "com.google.android.gms";
	private final MainMapActivity activity;
	private final Context context;

	PlayServicesInstallListener(MainMapActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// ActivityNotFoundException here means no installed app handles market links, such as
			// a device without the store app.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE)));
		}
	}
}
