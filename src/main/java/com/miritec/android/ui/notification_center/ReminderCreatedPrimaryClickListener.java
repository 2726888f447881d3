package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * "View reminder" on a new reminder: it opens; the card is handled.
 */
class ReminderCreatedPrimaryClickListener extends ReminderRemindPrimaryClickListener {
    ReminderCreatedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
