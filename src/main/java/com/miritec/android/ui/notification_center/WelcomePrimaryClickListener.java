package com.miritec.android.ui.notification_center;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Notification;

/**
 * "Share location" on the welcome card: sharing is turned on for the active circle.
 */
class WelcomePrimaryClickListener extends ShareLocationRequestPrimaryClickListener {
    WelcomePrimaryClickListener(NotificationCenterAdapter adapter, Notification notification, NotificationViewHolder holder) {
        super(adapter, notification, holder, CircleManager.getInstance(adapter.context).getActiveCircle());
    }
}
