/*
 * Sets the picker's shared transition field to the geofence enter transition and redraws the
 * transition buttons from it; CustomLocationClickListener does the same with exit.
 */
package com.miritec.android.reminders;

import android.view.View;

import com.google.android.gms.location.Geofence;

/** Reminds on arriving at the place. */
class CurrentLocationClickListener implements View.OnClickListener {
    private final LocationPickerActivity activity;

    CurrentLocationClickListener(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.transition = Geofence.GEOFENCE_TRANSITION_ENTER;
        activity.updateTransitionButtons(activity.transition);
    }
}
