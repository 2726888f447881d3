/*
 * After every edit, sets the picker's hasInitialName flag to whether the text holds anything but
 * whitespace, and asks for the options menu to be rebuilt from that flag.
 */
package com.miritec.android.reminders;

import android.text.Editable;
import android.text.TextWatcher;

/** Done shows while the place has a name. */
class NameTextWatcher implements TextWatcher {
    private final LocationPickerActivity activity;

    NameTextWatcher(LocationPickerActivity activity) {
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
        activity.hasInitialName = s.toString().trim().length() > 0;
        activity.supportInvalidateOptionsMenu();
    }
}
