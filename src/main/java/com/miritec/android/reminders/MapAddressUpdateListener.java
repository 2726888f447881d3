package com.miritec.android.reminders;

import android.text.TextUtils;

import com.miritec.android.data.map.MapLocation;

/**
 * Takes the address of the picked point: it names the place when no name is there yet.
 */
class MapAddressUpdateListener implements MapLocation.AddressUpdateListener {
    private final LocationPickerActivity activity;

    MapAddressUpdateListener(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAddressUpdate(String address) {
        activity.timeoutHandler.removeMessages(1000);
        if (TextUtils.isEmpty(address)) {
            activity.onAddressResolveError();
        } else if (activity.nameEditText.getText().length() == 0) {
            activity.nameEditText.setText(address);
        }
    }
}
