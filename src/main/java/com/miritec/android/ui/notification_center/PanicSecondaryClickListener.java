/*
 * Opens the phone dialer with the number of the member a help alert is about, once the adapter has
 * confirmed that member for the alert's circle.
 */
package com.miritec.android.ui.notification_center;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Notification;

/**
 * "Call" on a help alert: the dialer opens with the member's phone number.
 */
class PanicSecondaryClickListener implements View.OnClickListener {
    private final NotificationCenterAdapter adapter;
    private final Notification notification;

    PanicSecondaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        // verifyMember gates the lookup, so getMember is only reached for a user id and circle
        // that the adapter accepts.
        if (adapter.verifyMember(notification.relevantUserId, notification.circleId)) {
            String phone = CircleManager.getInstance(adapter.context).getMember(notification.circleId,
                    notification.relevantUserId).getE164PhoneNumberString();
            // A member without an E.164 number gets an empty tel: part rather than a null one;
            // ACTION_DIAL only fills in the dialer and places no call.
            adapter.context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone == null ? "" : phone, null)));
        }
    }
}
