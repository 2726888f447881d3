package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.miritec.android.R;
import com.miritec.android.ui.MainMapActivity;

/**
 * Tells a Premium circle what its plan holds, on the map (the link's screen finishes at once).
 */
public class PremiumUpsell extends DialogFragment {
	public static void show(Activity activity) {
		MainMapActivity.startWithDialog(activity, PremiumUpsell.class);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.premium_upsell_title)
				.setMessage(R.string.premium_upsell_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
