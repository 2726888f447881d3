package com.miritec.todos;

import android.net.Uri;

/** Items of the to-do lists; listId is the local _id of their list. */
public class ItemsTable {
    public static final String TABLE = "items";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ToDosProvider.AUTHORITY_URI, TABLE);

    static final String CREATE = "CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, clientId TEXT, serverId TEXT, created INTEGER, updated INTEGER, completed INTEGER NOT NULL DEFAULT 0, completedBy TEXT, deleted INTEGER NOT NULL DEFAULT 0, listId INTEGER REFERENCES lists(_id) ON DELETE CASCADE, dirty INTEGER NOT NULL DEFAULT 0)";
}
