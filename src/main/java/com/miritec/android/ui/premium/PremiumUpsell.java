package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;

import com.miritec.android.R;

/**
 * Tells a Premium circle what its plan holds.
 */
public class PremiumUpsell {
	public static void show(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.premium_upsell_title)
				.setMessage(R.string.premium_upsell_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
