/*
 * Serves an in-memory address book under the contacts authority as a single SQLite table shaped
 * like ContactsContract's data rows. add writes one structured-name row plus one phone or email
 * row per value, all sharing a contact id and lookup key. query answers a contacts/lookup/<key>
 * URI by that key and passes other queries' selection straight to the table. The provider's own
 * insert, update and delete write nothing. install must run first, because onCreate creates the
 * table that add writes to.
 */
package com.miritec.android.ui.onboarding;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/** The device's address book for tests: ContactsContract's data rows in a table, queried as asked. */
public class DeviceContacts extends ContentProvider {
    /**
     * Created in onCreate, so it stays null until install has run.
     */
    private SQLiteDatabase db;

    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** A contact "first last" with phones and emails (the ones with an @); its lookup key is returned. */
    public String add(String first, String last, String... phonesAndEmails) {
        // The id is the current nanoTime as text; the returned lookup key is "lk" followed by it.
        String id = String.valueOf(System.nanoTime());
        String name = first + " " + last;
        // The name row keeps the full name in data1, the first name in data2 and the last name in
        // data3, the columns StructuredName uses for display, given and family names.
        row(id, name, StructuredName.CONTENT_ITEM_TYPE, name, first, last);
        for (String value : phonesAndEmails) {
            row(id, name, value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, value, null, null);
        }
        return "lk" + id;
    }

    private void row(String id, String name, String type, String data1, String data2, String data3) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("lookup", "lk" + id);
        v.put("display_name", name);
        v.put("mimetype", type);
        v.put("data1", data1);
        v.put("data2", data2);
        v.put("data3", data3);
        db.insert("data", null, v);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database. Apart from _id, the columns are untyped.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id, lookup, display_name, mimetype, data1, data2, data3)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Grouping by lookup folds a contact's rows into one, keyed by the last path segment. The
        // caller's selection, args and sort are ignored here.
        if (uri.getPathSegments().get(0).equals("contacts")) { // contacts/lookup/<key>
            return db.query("data", projection, "lookup = ?", new String[] {uri.getLastPathSegment()}, "lookup", null, null);
        }
        // Any other URI is answered from the whole table using the caller's own selection and
        // sort.
        return db.query("data", projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
