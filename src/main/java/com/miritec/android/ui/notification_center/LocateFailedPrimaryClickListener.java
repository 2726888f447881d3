/*
 * Asks a member who could not be located to check in, then consumes the card. After the adapter
 * accepts the member, a background task posts a check-in request for that member in the
 * notification's circle. A toast reports the outcome. The card is consumed only when the request
 * succeeded, so after a failure it stays on screen with its buttons and can be tried again.
 */
package com.miritec.android.ui.notification_center;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * "Alert" on a member who could not be located: they are asked to check in; the card is handled
 * once the request is sent.
 */
class LocateFailedPrimaryClickListener extends ConsumeClickListener {
    /**
     * The two %s slots take the circle id, then the member id; circle c1 and member m2 give
     * .../circles/c1/members/m2/request.
     */
    private static final String REQUEST_URL = "https://api.example/v3/circles/%s/members/%s/request";

    LocateFailedPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(final View v) {
        // When the member is rejected, the request is not sent and the card is not consumed.
        if (!adapter.verifyMember(notification.relevantUserId, notification.circleId)) {
            return;
        }
        // The application context outlives the screen, and the task may finish after the screen is
        // gone.
        final Context context = adapter.context.getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, String> request = new HashMap<String, String>();
                request.put("type", "checkin");
                try {
                    // Only a status that HttpStatusUtils.isSuccess accepts counts as sent; any
                    // exception, such as a network failure, gives false.
                    return HttpStatusUtils.isSuccess(ApiClient.post(context,
                            String.format(REQUEST_URL, notification.circleId, notification.relevantUserId), request).statusCode);
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                Toast.makeText(context, sent ? R.string.notification_checkin_requested : R.string.action_fail_msg, Toast.LENGTH_LONG).show();
                // The card is consumed only after success, so a failed request leaves it in place
                // to try again.
                if (sent) {
                    // The qualified super call is needed because plain super inside the anonymous
                    // task would refer to AsyncTask.
                    LocateFailedPrimaryClickListener.super.onClick(v);
                }
            }
        }.executeOnExecutor(AppExecutors.getExecutor());
    }
}
