/*
 * Turns a tap on a row of the emergency contact list into the dialer, pre-filled with the phone
 * number read from the activity's adapter cursor at that position; ACTION_DIAL only opens the
 * dialer, so the user still places the call.
 */
package com.miritec.android.ui.emergencycontacts;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the dialer with the phone number of the tapped emergency contact.
 */
class ContactItemClickListener implements AdapterView.OnItemClickListener {

    private final ContactsActivity activity;

    ContactItemClickListener(ContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String phone = ContactsAdapter.getPhone((Cursor) activity.adapter.getItem(position));
        // Rows that hold only an email have no phone, so tapping them does nothing.
        if (!TextUtils.isEmpty(phone)) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        }
    }
}
