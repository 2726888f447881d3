/*
 * OK on a new reminder uses ConsumeClickListener's click handling unchanged; only the constructor
 * is defined here.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a new reminder.
 */
class ReminderCreatedSecondaryClickListener extends ConsumeClickListener {
    ReminderCreatedSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
