package com.miritec.android.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Passes the device's location (the <pkg>.location.STICKY_LOCATION broadcast) to
 * ReminderLocationService while the account has location reminders.
 */
public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra("last-best-location");
        if (location != null) {
            ReminderLocationService.sendLocationUpdate(context, location);
        }
    }
}
