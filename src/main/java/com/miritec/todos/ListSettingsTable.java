package com.miritec.todos;

import android.net.Uri;

/** The user's own settings of a list: whether it is shown and whether it sends alerts. */
public class ListSettingsTable {
    public static final String TABLE = "list_settings";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ToDosProvider.AUTHORITY_URI, TABLE);

    static final String CREATE = "CREATE TABLE list_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, listId INTEGER REFERENCES lists(_id) ON DELETE CASCADE, visibility INTEGER NOT NULL DEFAULT 1, alerts INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0)";
}
