package com.miritec.android.ui.notification_center;

import com.miritec.android.models.gson.Notification;

/**
 * "View" on a message: its thread opens to read; the card is handled.
 */
class MessageSecondaryClickListener extends MessagePrimaryClickListener {
    MessageSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    boolean showKeyboard() {
        return false;
    }
}
