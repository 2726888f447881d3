package com.miritec.android.ui.onboarding;

import com.miritec.android.ui.addmember.Contact;

/**
 * Told when the user taps a contact in a ContactListFragment. The list calls both methods;
 * implementers override the one they use.
 */
public interface ContactSelectListener {
	default void onContactSelected(Contact contact) {
	}

	default void onContactSelect(Contact contact) {
	}
}
