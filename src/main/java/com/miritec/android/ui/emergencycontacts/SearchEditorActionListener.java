package com.miritec.android.ui.emergencycontacts;

import android.view.KeyEvent;
import android.widget.TextView;

import com.miritec.android.utils.KeyboardUtils;

/**
 * The keyboard's action on the search field closes the keyboard; the list is already filtered.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {

    private final ContactsSelectorActivity activity;

    SearchEditorActionListener(ContactsSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        KeyboardUtils.hideKeyboard(activity, v.getWindowToken());
        return true;
    }
}
