/*
 * Handles "turn on alerts" on a new-place card. When the adapter accepts the place and circle ids,
 * the card is first consumed and then the place's zone alerts open. When it rejects them, nothing
 * happens.
 */
package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.ui.zonealerts.ZoneAlertHelper;

/**
 * "Turn on alerts" on a new place: the place's alerts open; the card is handled.
 */
class GeofenceCreatedPrimaryClickListener extends ConsumeClickListener {
    GeofenceCreatedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        // When verifyPlace rejects the ids, the card stays unconsumed and nothing opens.
        if (adapter.verifyPlace(notification.extras.placeId, notification.circleId)) {
            super.onClick(v);
            // This lookup by circle id and then place id runs only after verifyPlace has accepted
            // both ids.
            ZoneAlertHelper.launch(adapter.context, CircleManager.getInstance(adapter.context)
                    .getCircle(notification.circleId).getPlace(notification.extras.placeId), notification.circleId);
        }
    }
}
