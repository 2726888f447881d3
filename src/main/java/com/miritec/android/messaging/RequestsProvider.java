/*
 * A content provider queue of pending server requests, each subclass naming its own database file
 * and URI authority. Every URI must start with "requests"; where() turns an optional second
 * segment into an _id condition joined with the caller's selection, so query, update and delete
 * serve both the whole table and a single row. Each change notifies observers of the URI passed
 * in, and rows come back oldest first unless a sort order is given.
 */
package com.miritec.android.messaging;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A queue of requests waiting to go to the server, in its own SQLite database, at
 * content://<pkg>.<name>/requests and content://<pkg>.<name>/requests/<id>. Each row holds a
 * circle id, the request data (JSON) and its creation time (ms).
 */
abstract class RequestsProvider extends ContentProvider {
	private final String name;
	/**
	 * Set in onCreate; the database itself is opened on first use.
	 */
	private SQLiteOpenHelper helper;

	RequestsProvider(String name) {
		this.name = name;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), name + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, circle_id TEXT, data TEXT, created INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private String where(Uri uri, String selection) {
		// Any other first segment throws IllegalArgumentException; an empty path fails earlier, at
		// get(0).
		if (!"requests".equals(uri.getPathSegments().get(0))) throw new IllegalArgumentException("Unknown URI " + uri);
		if (uri.getPathSegments().size() < 2) return selection;
		String byId = "_id = " + ContentUris.parseId(uri);
		// For example requests/7 with selection "circle_id = ?" gives "_id = 7 AND (circle_id =
		// ?)"; the parentheses stop an OR in the caller's selection from bypassing the id test.
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The default order by _id is insertion order, since the key autoincrements.
		Cursor cursor = helper.getReadableDatabase().query("requests", projection, where(uri, selection), selectionArgs,
				null, null, sortOrder == null ? "_id" : sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String kind = uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/vnd." : "vnd.android.cursor.item/vnd.";
		return kind + getContext().getPackageName() + "." + name;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null);
		// The where call above runs only for its path check, so an insert on a foreign path throws
		// before writing; the creation time is stamped here only when the caller gave none.
		if (!values.containsKey("created")) values.put("created", System.currentTimeMillis());
		long id = helper.getWritableDatabase().insert("requests", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete("requests", where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update("requests", values, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
