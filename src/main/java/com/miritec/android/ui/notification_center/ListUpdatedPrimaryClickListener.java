package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * "View list" on a changed list: the list opens; the card is handled.
 */
class ListUpdatedPrimaryClickListener extends ListCreatedPrimaryClickListener {
    ListUpdatedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
