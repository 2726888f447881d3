package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * A place alert card: the arrival or departure as a row.
 */
class GeofenceViewHolder extends NotificationViewHolder {
    GeofenceViewHolder(View view) {
        super(view);
        showOnly(geofenceContainer);
    }
}
