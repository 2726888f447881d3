package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.utils.Analytics;

/**
 * Tells a circle without Premium what Premium adds.
 */
public class PremiumPromo {
	public static void show(Activity activity, boolean fromLink) {
		if (fromLink) {
			Analytics.logEvent("premium-promo-link");
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.premium_promo_title)
				.setMessage(R.string.premium_promo_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
