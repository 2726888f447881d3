/*
 * Maybe later on a check-in request uses ConsumeClickListener's click handling unchanged; only the
 * constructor is defined here.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * "Maybe later" on a check-in request.
 */
class RequestCheckinSecondaryClickListener extends ConsumeClickListener {
    RequestCheckinSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
