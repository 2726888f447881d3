package com.miritec.android.reminders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.miritec.android.models.gson.ReminderData;

/**
 * Stores the editor's changes to its reminder and asks for them to be sent. Saving a completed
 * reminder (changed fields 11 and 12) makes it active again.
 */
class UpdateReminderTask extends Thread {
    private final Context context;
    private final long reminderId;
    private final boolean reactivate;
    private final ReminderData reminder;

    UpdateReminderTask(EditReminderActivity activity, ReminderData reminder) {
        super("UpdateReminderTask");
        this.context = activity.getApplicationContext();
        this.reminderId = activity.reminderId;
        this.reactivate = activity.changedFields.contains(11);
        this.reminder = reminder;
    }

    @Override
    public void run() {
        ContentValues values = CreateReminderTask.toValues(reminder);
        if (reactivate) {
            values.putNull("lastCompletedDateTime");
            values.putNull("lastCompletedBy");
        }
        values.put("dirty", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(ReminderContract.CONTENT_URI, reminderId), values, null, null);
        CreateReminderTask.requestSync(context, reminderId);
    }
}
