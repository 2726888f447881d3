/*
 * Starts the contact selector with the contacts already shown in ContactsActivity. They are
 * rebuilt as Contact objects from each row of its adapter's cursor, so the selector can tell which
 * ones are already present.
 */
package com.miritec.android.ui.emergencycontacts;

import android.database.Cursor;
import android.view.View;

import com.miritec.android.ui.addmember.Contact;

import java.util.ArrayList;

/**
 * Opens the contact selector with the contacts listed, so none of them is added twice.
 */
class AddButtonClickListener implements View.OnClickListener {

    private final ContactsActivity activity;

    AddButtonClickListener(ContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ArrayList<Contact> existing = new ArrayList<Contact>();
        Cursor cursor = activity.adapter.getCursor();
        // Walks the cursor from row 0 until moveToPosition fails past the end; a null cursor sends
        // an empty list.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            // Rows give no contact id or lookup key, so these contacts carry only names, at most
            // one phone and at most one email.
            Contact contact = new Contact(null, null, ContactsAdapter.getName(cursor),
                    cursor.getString(cursor.getColumnIndex("first_name")),
                    cursor.getString(cursor.getColumnIndex("last_name")));
            String phone = ContactsAdapter.getPhone(cursor);
            String email = cursor.getString(cursor.getColumnIndex("email"));
            if (phone != null) {
                contact.getPhones().add(phone);
            }
            if (email != null) {
                contact.getEmails().add(email);
            }
            existing.add(contact);
        }
        ContactsSelectorActivity.launchWithContacts(activity, existing);
    }
}
