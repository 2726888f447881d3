package com.miritec.todos;

import android.net.Uri;

/** Members of a circle that a list is not shared with. */
public class ExcludedUsersTable {
    public static final String TABLE = "excluded_users";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(ToDosProvider.AUTHORITY_URI, TABLE);

    static final String CREATE = "CREATE TABLE excluded_users (_id INTEGER PRIMARY KEY AUTOINCREMENT, circleId TEXT, userId TEXT, listId INTEGER REFERENCES lists(_id) ON DELETE CASCADE)";
}
