package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.R;
import com.miritec.android.models.gson.Notification;

/**
 * "View place" on an arrival or departure: the circle's places open; the card is handled.
 */
class GeofenceViolationPrimaryClickListener extends ConsumeClickListener {
    GeofenceViolationPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        if (adapter.verifyPlace(notification.extras.placeId, notification.circleId)) {
            super.onClick(v);
            NudgePrimaryClickListener.openDeepLink(adapter.context, adapter.context.getString(R.string.deeplink_places));
        }
    }
}
