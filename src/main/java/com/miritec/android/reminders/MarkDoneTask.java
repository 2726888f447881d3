/*
 * Runs on its own thread so the content-provider update stays off the main thread. It reads the
 * reminder id from the editor once, when it is constructed.
 */
package com.miritec.android.reminders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.miritec.android.data.UserManager;

/**
 * Marks the editor's reminder completed now by the signed-in user and asks for it to be sent.
 */
class MarkDoneTask extends Thread {
    private final Context context;
    private final long reminderId;

    MarkDoneTask(EditReminderActivity activity) {
        super("MarkDoneTask");
        this.context = activity.getApplicationContext();
        this.reminderId = activity.reminderId;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        // Stored in whole seconds, like startDateTime: 90,500 ms becomes 90, because the integer
        // division truncates.
        values.put("lastCompletedDateTime", System.currentTimeMillis() / 1000);
        values.put("lastCompletedBy", UserManager.getInstance(context).getUserId());
        values.put("dirty", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(ReminderContract.CONTENT_URI, reminderId), values, null, null);
        CreateReminderTask.requestSync(context, reminderId);
    }
}
