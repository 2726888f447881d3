package com.miritec.android.reminders;

import android.net.Uri;

/**
 * The reminders' content provider (ReminderProvider): its authority and the reminders table, one
 * row per reminder of an account with the columns of ReminderProjection. A row without serverId
 * has not reached the server yet; dirty marks local changes the sync adapter still has to send,
 * and deleted=1 a reminder it still has to delete there.
 */
public final class ReminderContract {
    public static final String AUTHORITY = "com.miritec.android.reminders.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE = "reminders";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);

    /** startDateTime and lastCompletedDateTime in seconds; locationData and usersToRemind JSON. */
    static final String CREATE = "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, accountId INTEGER, circleId TEXT, title TEXT, creatorId TEXT, startDateTime INTEGER, repeatOption INTEGER NOT NULL DEFAULT 0, locationData TEXT, timeZone TEXT, usersToRemind TEXT, lastCompletedDateTime INTEGER, lastCompletedBy TEXT, deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0)";

    private ReminderContract() {
    }
}
