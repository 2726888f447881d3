/*
 * Checks the user in from a card. A click marks the card pending, puts the last stored location to
 * the server, then sends a check-in card to the notification's circle. Everything after the
 * pending state runs in an AsyncTask on AppExecutors' executor. Each failure path returns an error
 * bundle and success returns null. onPostExecute hands that outcome to a CardActionResultReceiver
 * built for this notification and holder.
 */
package com.miritec.android.ui.notification_center;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.data.UserManager;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * "Share location" on a request to check in: the user checks in where they are, so their last
 * location goes to the server and the circle gets a check-in card. The card is pending meanwhile.
 */
class RequestCheckinPrimaryClickListener implements View.OnClickListener {
    private static final String LOCATIONS_URL = "https://api.example/v3/locations";
    private final NotificationCenterAdapter adapter;
    private final Notification notification;
    private final NotificationViewHolder holder;

    RequestCheckinPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification, NotificationViewHolder holder) {
        this.adapter = adapter;
        this.notification = notification;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.showPending(notification.id, holder);
        final ResultReceiver receiver = new NotificationCenterAdapter$CardActionResultReceiver(adapter, notification, holder);
        final Context context = adapter.context.getApplicationContext();
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                // The bundle is created up front so that every failure path can return it, with or
                // without a message.
                Bundle error = new Bundle();
                Location location = LocationDispatch.getStickyLocation(context);
                // With no stored location the check-in ends before any request, with the
                // no-location message.
                if (location == null) {
                    error.putString(".CustomIntent.EXTRA_MESSAGE", context.getString(R.string.check_in_no_location));
                    return error;
                }
                Map<String, String> fix = new HashMap<String, String>();
                fix.put("latitude", String.valueOf(location.getLatitude()));
                fix.put("longitude", String.valueOf(location.getLongitude()));
                fix.put("accuracy", String.valueOf(location.getAccuracy()));
                // Location times are in milliseconds; integer division sends whole seconds, so
                // 12345 ms goes out as 12.
                fix.put("timestamp", String.valueOf(location.getTime() / 1000));
                try {
                    ApiResponse response = ApiClient.put(context, LOCATIONS_URL, fix);
                    // A status outside the success range fails with the server's message.
                    if (!HttpStatusUtils.isSuccess(response.statusCode)) {
                        error.putString(".CustomIntent.EXTRA_MESSAGE", response.message);
                        return error;
                    }
                } catch (Exception e) {
                    return error;
                }
                // The check-in card is built only after the location is stored. It is addressed to
                // the notification's circle and has the user's first name in its text.
                Notification card = new Notification.Builder().setCircle(notification.circleId)
                        .setType(PushNotificationType.TYPE_CHECKIN)
                        .setExtraMessage(context.getString(R.string.check_in_message,
                                UserManager.getInstance(context).getUser().getFirstName()))
                        .build();
                // The card carries the same coordinates and accuracy that were sent to the server.
                card.extras.latitude = location.getLatitude();
                card.extras.longitude = location.getLongitude();
                card.extras.accuracy = location.getAccuracy();
                card.extras.address1 = ""; // no place: empty address lines
                card.extras.address2 = "";
                // The card goes out through NotificationCenterManager; returning null then signals
                // success.
                NotificationCenterManager.getInstance(context).send(card);
                return null;
            }

            @Override
            protected void onPostExecute(Bundle error) {
                // Code 1 with no bundle means success; code 2 carries the error bundle.
                receiver.send(error == null ? 1 : 2, error);
            }
        }.executeOnExecutor(AppExecutors.getExecutor());
    }
}
