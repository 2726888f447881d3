/*
 * Sets the picker's shared transition field to the geofence exit transition and redraws the
 * buttons, so whichever of this and CurrentLocationClickListener was tapped last decides.
 */
package com.miritec.android.reminders;

import android.view.View;

import com.google.android.gms.location.Geofence;

/** Reminds on leaving the place. */
class CustomLocationClickListener implements View.OnClickListener {
    private final LocationPickerActivity activity;

    CustomLocationClickListener(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.transition = Geofence.GEOFENCE_TRANSITION_EXIT;
        activity.updateTransitionButtons(activity.transition);
    }
}
