/*
 * OK on the welcome card uses ConsumeClickListener's click handling unchanged; only the
 * constructor is defined here.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on the welcome card.
 */
class WelcomeSecondaryClickListener extends ConsumeClickListener {
    WelcomeSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
