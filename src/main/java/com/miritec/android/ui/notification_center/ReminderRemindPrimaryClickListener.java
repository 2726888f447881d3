/*
 * Finds the local reminder that the card names and opens its editor, handling the card only when
 * that reminder is found.
 */
package com.miritec.android.ui.notification_center;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.reminders.EditReminderActivity;
import com.miritec.android.reminders.ReminderContract;

/**
 * "View reminder": the circle's reminder of that name opens; the card is handled.
 */
class ReminderRemindPrimaryClickListener extends ConsumeClickListener {
    ReminderRemindPrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        String serverId = null;
        // Looks up the server id of a non-deleted reminder whose circle and title match the
        // notification; when several rows match, the first one wins.
        Cursor cursor = adapter.context.getContentResolver().query(ReminderContract.CONTENT_URI, new String[] {"serverId"},
                "circleId = ? AND title = ? AND deleted = 0", new String[] {notification.circleId, notification.extras.reminderName}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                serverId = cursor.getString(0);
            }
            cursor.close();
        }
        // A null cursor or no matching row leaves serverId null. A toast explains, and
        // super.onClick is skipped, so the card stays unhandled.
        if (serverId == null) {
            Toast.makeText(adapter.context, R.string.reminder_no_longer_exists, Toast.LENGTH_LONG).show();
            return;
        }
        // The card is handled before the editor starts, and only for a reminder that exists.
        super.onClick(v);
        EditReminderActivity.startWithBackStack(adapter.context, serverId, notification.circleId);
    }
}
