/*
 * Each camera change moves the picked place to the map's centre and restarts the address lookup
 * for the new point.
 */
package com.miritec.android.reminders;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/** The picked point follows the centre of the map. */
class MapCameraChangeListener implements GoogleMap.OnCameraChangeListener {
    private final LocationPickerActivity activity;

    MapCameraChangeListener(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        activity.place.setPoint(position.target);
        activity.startAddressUpdates();
    }
}
