package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * A location card: text over a map of the place.
 */
class LocationViewHolder extends NotificationViewHolder {
    LocationViewHolder(View view) {
        super(view);
        showOnly(locationView);
    }
}
