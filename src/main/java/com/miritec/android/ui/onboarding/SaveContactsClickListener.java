package com.miritec.android.ui.onboarding;

import android.view.View;

/**
 * Sends the invites of the selected contacts (nothing when none is selected).
 */
class SaveContactsClickListener implements View.OnClickListener {

	private final OnboardingAddEmergencyContactsActivity activity;

	SaveContactsClickListener(OnboardingAddEmergencyContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.selectedContacts.isEmpty()) {
			activity.sendAllInvites();
		}
	}
}
