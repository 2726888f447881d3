/*
 * Inherits DismissClickListener unchanged: the card's list position goes to the adapter's delayed
 * dismissal, then the manager dismisses it.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * Dismiss on an arrival or departure.
 */
class GeofenceViolationSecondaryClickListener extends DismissClickListener {
    GeofenceViolationSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
