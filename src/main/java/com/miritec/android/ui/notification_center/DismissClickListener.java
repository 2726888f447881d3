package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.gson.Notification;

/**
 * The card's "Dismiss": the card leaves the list and is removed, here and on the server.
 */
class DismissClickListener implements View.OnClickListener {
    final NotificationCenterAdapter adapter;
    final Notification notification;

    DismissClickListener(NotificationCenterAdapter adapter, Notification notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        adapter.dismissDelayed(DelayedDismissRunnable.positionOf(adapter, notification.id));
        NotificationCenterManager.getInstance(adapter.context).dismiss(notification.circleId, notification.id);
    }
}
