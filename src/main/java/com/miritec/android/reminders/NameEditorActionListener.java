/*
 * Treats the keyboard's Done or Search action, or a hardware Enter key release, as the end of
 * typing and passes the text to the picker's onNameEntered.
 */
package com.miritec.android.reminders;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Looks up the place of the name once it is entered. */
class NameEditorActionListener implements TextView.OnEditorActionListener {
    private final LocationPickerActivity activity;

    NameEditorActionListener(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only key-up counts, so one Enter press acts once; event is null for soft-keyboard
        // actions, hence the check.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
            activity.onNameEntered(v.getText().toString());
            return true;
        }
        return false;
    }
}
