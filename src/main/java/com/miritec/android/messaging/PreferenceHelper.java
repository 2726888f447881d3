/*
 * Wraps one "settings" preference file opened in multi-process mode, used directly through the
 * static helpers and by other processes through the provider methods. query returns every entry
 * when the URI has no last segment, otherwise only the matching key. insert delegates to update,
 * which writes each value by its type and then notifies observers of the URI.
 */
package com.miritec.android.messaging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * The app's settings, shared by its processes: static helpers for the app's own code, and a
 * provider at content://<pkg>.settings/<key> (query gives key and value; insert and update take
 * key/value pairs; delete removes the key).
 */
public class PreferenceHelper extends ContentProvider {

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
		String key = uri.getLastPathSegment();
		for (Map.Entry<String, ?> entry : prefs(getContext()).getAll().entrySet()) {
			// A key absent from the file gives an empty cursor, not an error.
			if (key == null || key.equals(entry.getKey())) cursor.addRow(new Object[] { entry.getKey(), entry.getValue() });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd." + getContext().getPackageName() + ".setting";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		update(uri, values, null, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		prefs(getContext()).edit().remove(uri.getLastPathSegment()).apply();
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SharedPreferences.Editor editor = prefs(getContext()).edit();
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			Object value = entry.getValue();
			// Integer, Long and Boolean keep their type; anything else, a Float included, is
			// stored as its string form and reads back as a String.
			if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
			else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else editor.putString(entry.getKey(), value == null ? null : value.toString());
		}
		editor.apply();
		// apply has already updated the in-memory values, so observers reading at once see the new
		// ones even before the disk write ends.
		getContext().getContentResolver().notifyChange(uri, null);
		// The count is of values passed in, not of values that actually changed.
		return values.size();
	}
}
