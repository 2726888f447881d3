package com.miritec.android.reminders;

import android.net.Uri;

/**
 * The accounts table of the reminders' provider: one row (_id, userId) per user who had reminders
 * on this device; reminders refer to it by accountId.
 */
public final class AccountUris {
    public static final String TABLE = "accounts";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ReminderContract.AUTHORITY_URI, TABLE);

    static final String CREATE = "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE)";

    private AccountUris() {
    }
}
