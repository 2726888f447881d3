/*
 * OK on a located member uses ConsumeClickListener's click handling unchanged; only the
 * constructor is defined here.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a located member.
 */
class UserLocatedPrimaryClickListener extends ConsumeClickListener {
    UserLocatedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
