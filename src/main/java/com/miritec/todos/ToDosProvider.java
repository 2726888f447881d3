/*
 * Stores to-do lists, items, list settings, excluded users and accounts in one SQLite database
 * reached through content URIs. Each call maps its URI through match to a code: half the code is
 * the index into TABLES, and its parity tells a whole table from one row. That parity is also what
 * ProviderSelections gets when it builds selections. insert, update and delete add the dirty and
 * deleted handling, and applyBatch runs their calls in one transaction.
 */
package com.miritec.todos;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.miritec.android.utils.ProviderSelections;

import java.util.ArrayList;

/**
 * The local store of the to-do lists, at /<table> and /<table>/<_id>. Writes of any caller but the
 * sync adapter (URIs with caller_is_syncadapter=true) mark rows dirty, turn deletes of lists and
 * items into deleted=1, and ask for a sync; the sync adapter's writes are stored as given.
 */
public class ToDosProvider extends ContentProvider {
    public static final String AUTHORITY = "com.miritec.android.safetymapd.todos.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The index of each table fixes its URI codes. Through DIRTY_TABLES and the table < 2 test in
     * delete, it also decides which tables get dirty and deleted handling, so reordering this
     * array changes both.
     */
    private static final String[] TABLES = {ListsTable.TABLE, ItemsTable.TABLE, ListSettingsTable.TABLE, ExcludedUsersTable.TABLE, AccountsTable.TABLE};
    /** Tables with a dirty column; the first two also have deleted. */
    private static final int DIRTY_TABLES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // even codes: a whole table, odd codes: one row
        for (int i = 0; i < TABLES.length; i++) {
            // For example, items has index 1, so it gets code 2 for /items and code 3 for
            // /items/7, and code / 2 gives back 1.
            MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "todos.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // deleting a list deletes its items, excluded users and settings
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(ListsTable.CREATE);
                db.execSQL(ItemsTable.CREATE);
                db.execSQL(ExcludedUsersTable.CREATE);
                db.execSQL(ListSettingsTable.CREATE);
                db.execSQL(AccountsTable.CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        // NO_MATCH is -1, so every method fails here for a URI outside the ten patterns, before
        // any table is touched.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String where(Uri uri, String selection) {
        return ProviderSelections.where(match(uri) % 2 != 0, selection);
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return ProviderSelections.whereArgs(uri, match(uri) % 2 != 0, selectionArgs);
    }

    private static boolean isSyncAdapter(Uri uri) {
        // Only the exact value "true" counts; a missing or other value is treated as a write by
        // the app.
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    private void notifyChange(Uri uri) {
        // The sync adapter announces its own changes once it is done.
        if (!isSyncAdapter(uri)) {
            // Passing true for syncToNetwork is what asks the system for a sync after an app
            // write.
            getContext().getContentResolver().notifyChange(uri, null, true);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Cursors watch the URI they were queried with, so the notifyChange calls in the write
        // methods refresh them.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String table = TABLES[match(uri) / 2];
        return (match(uri) % 2 == 0 ? "vnd.android.cursor.dir/vnd.miritec.todos." : "vnd.android.cursor.item/vnd.miritec.todos.") + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int table = match(uri) / 2;
        // The caller's ContentValues is left unchanged, because dirty goes into a new one built
        // from it.
        values = new ContentValues(values);
        if (!isSyncAdapter(uri) && table < DIRTY_TABLES) {
            values.put("dirty", 1);
        }
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[table], null, values);
        // The returned URI is built from the table name and the new _id alone. It carries no query
        // parameter, and any id in the path of the insert URI is ignored.
        Uri rowUri = ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, TABLES[table]), id);
        notifyChange(uri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int table = match(uri) / 2;
        values = new ContentValues(values);
        if (!isSyncAdapter(uri) && table < DIRTY_TABLES) {
            values.put("dirty", 1);
        }
        int count = helper.getWritableDatabase().update(TABLES[table], values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int table = match(uri) / 2;
        // For lists and items, a delete by the app becomes an update. The rows therefore also get
        // dirty=1, and the count returned is of rows marked, not rows removed.
        if (!isSyncAdapter(uri) && table < 2) {
            // kept until the sync adapter has deleted it on the server
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            return update(uri, values, selection, selectionArgs);
        }
        int count = helper.getWritableDatabase().delete(TABLES[table], where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Applies the whole batch in one transaction. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // super.applyBatch runs each operation through this provider's insert, update and
            // delete, which take the same database from helper, so they all join this transaction.
            // If one of them throws, endTransaction runs without setTransactionSuccessful and
            // rolls the whole batch back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
