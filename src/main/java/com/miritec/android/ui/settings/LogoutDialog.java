/*
 * Preference dialog for logging out. Opening it records an analytics event. The positive button
 * passes "logout" to the change listener and records a second event, while other buttons do
 * nothing.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;

import com.miritec.android.utils.Analytics;

public class LogoutDialog extends BaseDialogPreference {

	public LogoutDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogIcon(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// logout
			callChangeListener("logout");
			Analytics.trackEvent("settings-logoutok");
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		Analytics.trackEvent("settings-logout");
	}
}
