/*
 * Forwards every edit of the search field to the contacts fragment as its filter text. Only
 * afterTextChanged acts; the other two callbacks are empty.
 */
package com.miritec.android.ui.emergencycontacts;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows only the contacts whose name contains the search text.
 */
class SearchTextWatcher implements TextWatcher {

    private final ContactsSelectorActivity activity;

    SearchTextWatcher(ContactsSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The fragment may not exist yet. An edit made before it does is dropped rather than
        // queued.
        if (activity.contactsFragment != null) {
            activity.contactsFragment.setFilter(s.toString());
        }
    }
}
