package com.miritec.android.reminders;

import android.view.View;

/** Looks up the address of the picked point again. */
class AddressClickListener implements View.OnClickListener {
    private final LocationPickerActivity activity;

    AddressClickListener(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startAddressUpdates();
    }
}
