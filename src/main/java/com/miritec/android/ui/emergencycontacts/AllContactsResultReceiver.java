/*
 * Delivers a contact list to ContactsSelectorActivity and shows it. The list arrives in the result
 * bundle under "EXTRA_ALL_CONTACTS". When the activity reports itself resumed, the receiver closes
 * its progress dialog and, if no list fragment is present yet, adds a ContactListFragment to the
 * container. The fragment is wired to the activity's scroll view and selection callback. The
 * receiver works directly on the activity's package-private fields, so those fields and the
 * receiver must change together.
 */
package com.miritec.android.ui.emergencycontacts;

import com.miritec.android.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.ui.onboarding.ContactListFragment;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;

class AllContactsResultReceiver extends ResultReceiver {
    
    final ContactsSelectorActivity activity;
    
    AllContactsResultReceiver(ContactsSelectorActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

        @SuppressWarnings("unchecked")
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Results that arrive while the activity is not resumed are only logged here; the
            // activity asks the result holder for them again when it resumes.
            if (activity.isRezumed()) {
                // The cast to a list of Contact is unchecked, which is why the method carries the
                // SuppressWarnings annotation.
                ArrayList<Contact> contacts = resultData.getParcelableArrayList("EXTRA_ALL_CONTACTS");
                Logger.debug("ContactsSelectorActivity", "Contacts received");

                // The dialog is dismissed only while it is resumed, so a dialog that is not
                // showing is left alone.
                if (activity.progressDialog != null && activity.progressDialog.isResumed())
                    activity.progressDialog.dismiss();

                // This guard keeps a repeated delivery, such as the one asked for on resume, from
                // stacking a second list on the first.
                if (!activity.hasFragment()) {
                    activity.contactsFragment = ContactListFragment.newInstance(contacts, false);
                    activity.contactsFragment.setScrollView(activity.scrollView, 0, 0);
                    activity.contactsFragment.setContactSelectListener(activity);

                    activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, activity.contactsFragment).commit();
                }
            } else {
                Logger.debug("ContactsSelectorActivity", "Contacts received but Activity is not in resumed state.");
            }
        }
}
