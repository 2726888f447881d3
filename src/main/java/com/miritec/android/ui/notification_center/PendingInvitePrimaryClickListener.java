/*
 * Sends a pending invite again from its card, while the card shows as pending. A click first marks
 * the card pending through the adapter and builds a CardActionResultReceiver for this notification
 * and holder. It then runs Invite.resend on AppExecutors' executor. onPostExecute reports the
 * outcome to that receiver.
 */
package com.miritec.android.ui.notification_center;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import com.miritec.android.AppExecutors;
import com.miritec.android.models.Invite;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.utils.ApiException;

/**
 * "Send reminder" on an invite not taken up yet: the invite goes out to the invitee again. The
 * card is pending meanwhile.
 */
class PendingInvitePrimaryClickListener implements View.OnClickListener {
    private final NotificationCenterAdapter adapter;
    private final Notification notification;
    private final NotificationViewHolder holder;
    private final FamilyMember invitee;

    PendingInvitePrimaryClickListener(NotificationCenterAdapter adapter, Notification notification,
            NotificationViewHolder holder, FamilyMember invitee) {
        this.adapter = adapter;
        this.notification = notification;
        this.holder = holder;
        this.invitee = invitee;
    }

    @Override
    public void onClick(View v) {
        // Pending is shown first, so the card changes before any background work starts.
        adapter.showPending(notification.id, holder);
        final ResultReceiver receiver = new NotificationCenterAdapter$CardActionResultReceiver(adapter, notification, holder);
        // The application context is kept so that the background task holds no reference to the
        // activity.
        final Context context = adapter.context.getApplicationContext();
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                try {
                    Invite.resend(context, notification.circleId, invitee.getId(), invitee.getFirstName(),
                            invitee.getEmail(), 0, invitee.getE164PhoneNumberString(), null);
                    return null;
                } catch (ApiException e) {
                    Bundle error = new Bundle();
                    error.putString(".CustomIntent.EXTRA_MESSAGE", e.getMessage());
                    return error;
                }
            }

            @Override
            protected void onPostExecute(Bundle error) {
                // Result code 1 with a null bundle on success, 2 with the error bundle otherwise.
                receiver.send(error == null ? 1 : 2, error);
            }
        }.executeOnExecutor(AppExecutors.getExecutor());
    }
}
