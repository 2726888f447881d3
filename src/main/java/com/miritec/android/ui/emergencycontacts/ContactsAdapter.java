/*
 * Binds each row of a ContactsLoader cursor to a two-line list item. The first line is the trimmed
 * first and last name, and the second is the phone, or the email when the phone is empty. The
 * cursor comes in through setCursor, and ContactItemClickListener reads the tapped row's phone
 * through the static getPhone.
 */
package com.miritec.android.ui.emergencycontacts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Rows of emergency contacts from a ContactsLoader cursor: the name, and the phone (or email).
 */
class ContactsAdapter extends CursorAdapter {

    ContactsAdapter(Context context) {
        // Starts with no cursor and no flags, so nothing is shown or requeried until setCursor
        // hands over rows.
        super(context, null, 0);
    }

    /**
     * Shows the rows of this cursor and closes the one shown before.
     */
    void setCursor(Cursor cursor) {
        changeCursor(cursor);
    }

    /**
     * Trimmed so an empty part leaves no stray space: "Ann" + " " + "" becomes "Ann".
     */
    static String getName(Cursor cursor) {
        return (cursor.getString(cursor.getColumnIndex("first_name")) + " "
                + cursor.getString(cursor.getColumnIndex("last_name"))).trim();
    }

    static String getPhone(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("phone"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    /**
     * Falls back to the email column only when the phone is null or empty, so a row with both
     * shows the phone.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String phone = getPhone(cursor);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getName(cursor));
        ((TextView) view.findViewById(android.R.id.text2)).setText(TextUtils.isEmpty(phone)
                ? cursor.getString(cursor.getColumnIndex("email")) : phone);
    }
}
