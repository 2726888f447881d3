package com.miritec.android.ui.emergencycontacts;

import android.view.View;

/**
 * Scrolls the contact list back to its top when the search field gets the focus.
 */
class SearchFocusListener implements View.OnFocusChangeListener {

    private final ContactsSelectorActivity activity;

    SearchFocusListener(ContactsSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.scrollView.smoothScrollTo(0, 0);
        }
    }
}
