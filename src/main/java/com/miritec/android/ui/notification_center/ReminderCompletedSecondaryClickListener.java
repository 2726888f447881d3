/*
 * OK on a completed reminder uses ConsumeClickListener's click handling unchanged; only the
 * constructor is defined here.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a completed reminder.
 */
class ReminderCompletedSecondaryClickListener extends ConsumeClickListener {
    ReminderCompletedSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
