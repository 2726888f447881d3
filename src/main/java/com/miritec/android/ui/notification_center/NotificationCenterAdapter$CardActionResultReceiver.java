/*
 * Handles the result of a card action on the adapter's card. Any code other than 1 clears the
 * pending state and shows a toast with the returned message, or a default one. Code 1 animates an
 * unhandled card away and notifies the listener.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.models.gson.Notification;

class NotificationCenterAdapter$CardActionResultReceiver extends ResultReceiver {
    final NotificationCenterAdapter adapter;
    private Notification notification;
    private NotificationViewHolder holder;

    public NotificationCenterAdapter$CardActionResultReceiver(NotificationCenterAdapter adapter, Notification notification, NotificationViewHolder holder) {
        // new Handler() binds to the constructing thread's looper, so results arrive there; the
        // adapter methods called below check for the main thread.
        super(new Handler());
        this.adapter = adapter;
        this.notification = notification;
        this.holder = holder;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        super.onReceiveResult(resultCode, bundle);
        if (resultCode != 1) {
            adapter.clearPending(notification.id, holder);
            String message;
            if (bundle == null)
                message = null;
            else
                message = bundle.getString(".CustomIntent.EXTRA_MESSAGE");
            // A null bundle, a missing key and an empty string all fall back to the generic
            // failure text.
            if (TextUtils.isEmpty(message))
                message = adapter.context.getString(R.string.action_fail_msg);
            Toast.makeText(adapter.context, message, Toast.LENGTH_LONG).show();
        } else
        if (!adapter.isHandled(notification.id, notification.messageStatus))
        {
            // Reached only while the card is neither consumed nor dismissed, so a repeated success
            // does not replay the animation or the listener call.
            adapter.animateDismiss(notification.id, holder);
            if (adapter.listener != null)
                adapter.listener.onCardDismissed(notification.id, holder.card);
        }
    }
}
