package com.miritec.todos;

import android.net.Uri;

/**
 * One row per synced user (the sync account's name); lastSynced and version are the marks of the
 * last pull from the server.
 */
public class AccountsTable {
    public static final String TABLE = "accounts";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ToDosProvider.AUTHORITY_URI, TABLE);

    static final String CREATE = "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT UNIQUE, lastSynced INTEGER NOT NULL DEFAULT 0, version TEXT)";
}
