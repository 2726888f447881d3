package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.models.gson.Notification;
import com.miritec.android.ui.lists.ToDoListActivity;

/**
 * "View list" on a new list: the list opens; the card is handled.
 */
class ListCreatedPrimaryClickListener extends ConsumeClickListener {
    ListCreatedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ToDoListActivity.start(adapter.context, notification.circleId, notification.extras.listName);
    }
}
