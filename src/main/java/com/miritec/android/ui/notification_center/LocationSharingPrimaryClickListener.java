/*
 * Adds nothing to ConsumeClickListener, so OK on the sharing-on card only marks the notification
 * consumed through the manager.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on "location sharing is on".
 */
class LocationSharingPrimaryClickListener extends ConsumeClickListener {
    LocationSharingPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
