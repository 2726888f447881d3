package com.miritec.android.ui.onboarding;

import com.miritec.android.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;

/**
 * Receives the loaded contacts and shows them in a list.
 */
class EmergencyContactsResultReceiver extends ResultReceiver {

	final OnboardingAddEmergencyContactsActivity activity;

	EmergencyContactsResultReceiver(OnboardingAddEmergencyContactsActivity a, Handler h) {
		super(h);
		activity = a;
	}

	/**
	 * Results that arrive while the activity isn't resumed are dropped here; the activity asks the
	 * result holder for them again when it resumes. The fragment is added only once. It shares the
	 * activity's selectedContacts map and reports selections back to the activity.
	 */
	@Override protected void onReceiveResult(int resultCode, Bundle resultData) {

		if (activity.isRezumed()) {
			ArrayList<Contact> contacts = resultData.getParcelableArrayList(
					"EXTRA_ALL_CONTACTS");
			Logger.debug(OnboardingAddEmergencyContactsActivity.TAG, "Contacts received: " + contacts.size());

			if (activity.progressDialog != null) {
				if (activity.progressDialog.isResumed()) {
					activity.progressDialog.dismiss();
				}
			}

			if (!activity.hasFragment()) {
				activity.contactsFragment = ContactListFragment.newInstance(contacts, true);
				activity.contactsFragment.setScrollView(activity.scrollView, 0, 0);
				activity.contactsFragment.setContactSelectListener(activity);
				activity.contactsFragment.setSelectedContacts(activity.selectedContacts);
				activity.getSupportFragmentManager().beginTransaction()
						.add(R.id.flrootlayout, activity.contactsFragment).commit();
			}
		} else {
			Logger.debug(OnboardingAddEmergencyContactsActivity.TAG, "Contacts received but Activity is not in resumed state.");
		}
	}

}
