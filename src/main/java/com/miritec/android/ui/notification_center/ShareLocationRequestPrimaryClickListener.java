package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.services.LocationSharingService;

/**
 * "Share" on a request to share location: sharing is turned on for the circle. The card is
 * pending until the server has answered, then handled (or back, with the error shown).
 */
class ShareLocationRequestPrimaryClickListener implements View.OnClickListener {
    private final NotificationCenterAdapter adapter;
    private final Notification notification;
    private final NotificationViewHolder holder;
    private final Circle circle;

    ShareLocationRequestPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification,
            NotificationViewHolder holder, Circle circle) {
        this.adapter = adapter;
        this.notification = notification;
        this.holder = holder;
        this.circle = circle;
    }

    @Override
    public void onClick(View v) {
        adapter.showPending(notification.id, holder);
        LocationSharingService.setCircleLocationSharing(adapter.context, circle, true,
                new NotificationCenterAdapter$CardActionResultReceiver(adapter, notification, holder));
    }
}
