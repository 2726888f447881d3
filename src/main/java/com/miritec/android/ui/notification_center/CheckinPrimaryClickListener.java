/*
 * Adds nothing to ConsumeClickListener, so OK on a check-in card only marks the notification
 * consumed through the manager.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a member's check-in.
 */
class CheckinPrimaryClickListener extends ConsumeClickListener {
    CheckinPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
