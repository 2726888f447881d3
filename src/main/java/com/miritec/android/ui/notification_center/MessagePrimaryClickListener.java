package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.models.gson.MessageThread;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.ui.messages.MessageThreadActivity;

/**
 * "Reply" on a message: its thread opens, ready to write (with the one other participant, or the
 * sender, else the whole circle); the card is handled.
 */
class MessagePrimaryClickListener extends ConsumeClickListener {
    MessagePrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    boolean showKeyboard() {
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        MessageThread thread = adapter.buildMessageThread(notification);
        String memberId = thread.names.size() == 1 ? thread.names.keySet().iterator().next()
                : thread.names.isEmpty() ? notification.relevantUserId : null;
        MessageThreadActivity.start(adapter.context, thread.circleId, memberId, showKeyboard());
    }
}
