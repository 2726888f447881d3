package com.miritec.android.ui.onboarding;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Opens the device's new-contact screen, for someone not in the address book yet.
 */
class AddContactsClickListener implements View.OnClickListener {

	private final OnboardingAddEmergencyContactsActivity activity;

	AddContactsClickListener(OnboardingAddEmergencyContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
	}
}
