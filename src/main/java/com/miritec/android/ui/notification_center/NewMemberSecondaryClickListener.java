package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.models.gson.Notification;
import com.miritec.android.ui.messages.MessageThreadActivity;

/**
 * "Say hi" to a new member: a thread with them opens, ready to write; the card is handled.
 */
class NewMemberSecondaryClickListener extends ConsumeClickListener {
    NewMemberSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        if (adapter.verifyMember(notification.relevantUserId, notification.circleId)) {
            super.onClick(v);
            MessageThreadActivity.start(adapter.context, notification.circleId, notification.relevantUserId, true);
        }
    }
}
