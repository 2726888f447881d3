/*
 * Adds nothing to ConsumeClickListener, so OK on a deleted-list card only marks the notification
 * consumed through the manager.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a deleted list.
 */
class ListDeletedPrimaryClickListener extends ConsumeClickListener {
    ListDeletedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
