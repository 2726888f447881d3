package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * Dismiss (admins) on an invite that was not taken up yet.
 */
class PendingInviteSecondaryClickListener extends DismissClickListener {
    PendingInviteSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
