/*
 * Dismisses the dialog when its button is pressed, whichever button it is, and does nothing else
 * to the activity.
 */
package com.miritec.android.ui.onboarding;

import android.content.DialogInterface;

/**
 * Closes the error dialog.
 */
class DialogOkClickListener implements DialogInterface.OnClickListener {

	DialogOkClickListener(OnboardingAddEmergencyContactsActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
