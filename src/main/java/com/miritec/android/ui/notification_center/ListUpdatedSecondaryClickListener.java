/*
 * Adds nothing to ConsumeClickListener: the secondary button of a changed-list card only consumes
 * it and opens nothing.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a changed list.
 */
class ListUpdatedSecondaryClickListener extends ConsumeClickListener {
    ListUpdatedSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
