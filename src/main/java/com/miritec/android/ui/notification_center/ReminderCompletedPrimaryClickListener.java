package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * "View reminder" on a completed reminder: it opens; the card is handled.
 */
class ReminderCompletedPrimaryClickListener extends ReminderRemindPrimaryClickListener {
    ReminderCompletedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
