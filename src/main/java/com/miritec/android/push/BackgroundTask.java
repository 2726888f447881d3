package com.miritec.android.push;

import android.content.Context;
import android.os.AsyncTask;

import com.miritec.android.messaging.MessagingDatabase;

/**
 * Opens the messaging database off the main thread (creating or upgrading it) and drops stale
 * read receipts and old messages.
 */
class BackgroundTask extends AsyncTask<Object, Void, Void> {
    private final Context context;

    BackgroundTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Object... params) {
        MessagingDatabase database = MessagingDatabase.getInstance(context);
        database.getWritableDatabase();
        database.deleteOrphanParticipants();
        database.trimOldMessages();
        return null;
    }
}
