package com.miritec.todos;

import android.net.Uri;

/**
 * To-do lists. A row without serverId has not reached the server yet; dirty marks local changes
 * the sync adapter still has to send.
 */
public class ListsTable {
    public static final String TABLE = "lists";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ToDosProvider.AUTHORITY_URI, TABLE);
    /** Notified once a sync has changed lists, instead of once per row. */
    public static final Uri NOTIFY_URI = Uri.withAppendedPath(ToDosProvider.AUTHORITY_URI, "synced_lists");

    static final String CREATE = "CREATE TABLE lists (_id INTEGER PRIMARY KEY AUTOINCREMENT, clientId TEXT, title TEXT, created INTEGER, updated INTEGER, deleted INTEGER NOT NULL DEFAULT 0, serverId TEXT, circleId TEXT, ownerId TEXT, shareWithNew INTEGER NOT NULL DEFAULT 1, accountId INTEGER, dirty INTEGER NOT NULL DEFAULT 0)";
}
