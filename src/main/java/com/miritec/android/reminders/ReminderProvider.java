/*
 * Stores reminders and accounts in one SQLite database and serves both through this content
 * provider. Every URI is matched to a code: the code halved picks the table, and its parity tells
 * a whole table from a single row. The where helpers pass that parity on to ProviderSelections.
 * Writes that change at least one row notify observers of the URI, and each query's cursor watches
 * its URI so it sees those changes.
 */
package com.miritec.android.reminders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.miritec.android.utils.ProviderSelections;


/**
 * The local store of reminders and their accounts, at /<table> and /<table>/<_id>.
 */
public class ReminderProvider extends ContentProvider {
    /**
     * The array's order fixes the match codes: reminders get 0 and 1, accounts 2 and 3. Adding a
     * table at the end keeps the existing codes.
     */
    private static final String[] TABLES = {ReminderContract.TABLE, AccountUris.TABLE};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // even codes: a whole table, odd codes: one row
        for (int i = 0; i < TABLES.length; i++) {
            // Example: "reminders/5" matches 1. Then 1 / 2 = 0 selects the reminders table, and an
            // odd code means one row.
            MATCHER.addURI(ReminderContract.AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(ReminderContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Both tables are created together when the database is first opened.
        helper = new SQLiteOpenHelper(getContext(), "reminders.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(ReminderContract.CREATE);
                db.execSQL(AccountUris.CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        // UriMatcher returns NO_MATCH (-1) for unknown URIs. Every public method goes through
        // here, so such a URI fails with IllegalArgumentException.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String where(Uri uri, String selection) {
        // Tells ProviderSelections whether the URI names a single row (odd code) or a whole table.
        return ProviderSelections.where(match(uri) % 2 != 0, selection);
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return ProviderSelections.whereArgs(uri, match(uri) % 2 != 0, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        // syncToNetwork is false, so a local change by itself does not request a sync.
        getContext().getContentResolver().notifyChange(uri, null, false);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String table = TABLES[match(uri) / 2];
        // Example: "reminders/7" gives the item type ending in "reminders"; "reminders" gives the
        // dir type.
        return (match(uri) % 2 == 0 ? "vnd.android.cursor.dir/vnd.miritec." : "vnd.android.cursor.item/vnd.miritec.") + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int table = match(uri) / 2;
        long id = helper.getWritableDatabase().insert(TABLES[table], null, values);
        // SQLiteDatabase.insert returns -1 on failure. Null is returned and no observer is
        // notified.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The new row's URI is built from the table, not from the incoming URI, so an insert
        // through a row URI still returns table/newId.
        return ContentUris.withAppendedId(Uri.withAppendedPath(ReminderContract.AUTHORITY_URI, TABLES[table]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
