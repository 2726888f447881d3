/*
 * OK on a reminder uses ConsumeClickListener's click handling unchanged; only the constructor is
 * defined here.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a reminder.
 */
class ReminderRemindSecondaryClickListener extends ConsumeClickListener {
    ReminderRemindSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
