/*
 * Handles OK on a help alert; only the constructor is defined, so a click runs
 * ConsumeClickListener's handling for this adapter and notification.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a help alert: seen.
 */
class PanicPrimaryClickListener extends ConsumeClickListener {
    PanicPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
