/*
 * Adds nothing to ConsumeClickListener, so OK on a new-member card only marks the notification
 * consumed through the manager.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * OK on a new member's card.
 */
class NewMemberPrimaryClickListener extends ConsumeClickListener {
    NewMemberPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }
}
