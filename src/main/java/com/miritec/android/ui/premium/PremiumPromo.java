package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.miritec.android.R;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.utils.Analytics;

/**
 * Tells a circle without Premium what Premium adds. From a link, whose screen finishes at once,
 * it shows on the map.
 */
public class PremiumPromo extends DialogFragment {
	public static void show(Activity activity, boolean fromLink) {
		if (fromLink) {
			Analytics.logEvent("premium-promo-link");
			MainMapActivity.startWithDialog(activity, PremiumPromo.class);
			return;
		}
		create(activity).show();
	}

	private static Dialog create(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.premium_promo_title)
				.setMessage(R.string.premium_promo_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return create(getActivity());
	}
}
