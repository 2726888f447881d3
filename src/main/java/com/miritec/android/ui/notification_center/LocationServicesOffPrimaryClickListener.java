/*
 * Opens the system location-source settings screen. It keeps no notification, so unlike the
 * ConsumeClickListener subclasses it never consumes the card.
 */
package com.miritec.android.ui.notification_center;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * "Turn on location services": the device's location settings open.
 */
class LocationServicesOffPrimaryClickListener implements View.OnClickListener {
    /**
     * Only the adapter is kept, because its context is all the click needs to start the settings
     * intent.
     */
    private final NotificationCenterAdapter adapter;

    LocationServicesOffPrimaryClickListener(NotificationCenterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
