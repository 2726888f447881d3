/*
 * On a worker thread, flags the reminder row as deleted through the content resolver instead of
 * removing it, then requests a sync for that id.
 */
package com.miritec.android.reminders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

/**
 * Marks the editor's reminder deleted; the sync adapter deletes it on the server, then here.
 */
class DeleteReminderTask extends Thread {
    private final Context context;
    private final long reminderId;

    DeleteReminderTask(EditReminderActivity activity) {
        super("DeleteReminderTask");
        this.context = activity.getApplicationContext();
        this.reminderId = activity.reminderId;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // dirty goes into the same update as deleted, as CreateReminderTask and MarkDoneTask also
        // set it before requesting a sync.
        values.put("dirty", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(ReminderContract.CONTENT_URI, reminderId), values, null, null);
        CreateReminderTask.requestSync(context, reminderId);
    }
}
