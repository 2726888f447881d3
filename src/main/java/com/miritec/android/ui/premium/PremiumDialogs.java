package com.miritec.android.ui.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miritec.android.R;
import com.miritec.android.utils.Analytics;

/**
 * The dialog shown when a feature needs Premium: it says so and, asked, tells what Premium adds
 * (PremiumPromo). The events are logged when it shows and when the user asks for more.
 */
public class PremiumDialogs {

	public static Dialog create(Context context) {
		return create(context, null, null);
	}

	public static Dialog create(final Context context, final String showEvent, final String clickEvent) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.premium_required_title)
				.setMessage(R.string.premium_required_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.premium_learn_more, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (clickEvent != null) {
							Analytics.logEvent(clickEvent);
						}
						if (context instanceof Activity) {
							PremiumPromo.show((Activity) context, false);
						}
					}
				})
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				if (showEvent != null) {
					Analytics.logEvent(showEvent);
				}
			}
		});
		return dialog;
	}
}
