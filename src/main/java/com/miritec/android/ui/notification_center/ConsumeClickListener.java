package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.gson.Notification;

/**
 * The card's "OK": the card is handled (consumed), so it is drawn without its buttons. Cards whose
 * button also opens something do that in a subclass.
 */
class ConsumeClickListener implements View.OnClickListener {
    final NotificationCenterAdapter adapter;
    final Notification notification;

    ConsumeClickListener(NotificationCenterAdapter adapter, Notification notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        NotificationCenterManager.getInstance(adapter.context).consume(notification.circleId, notification.id);
    }
}
