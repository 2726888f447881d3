/*
 * An IntentService that handles add and sync requests on its worker thread, both against the
 * circle's emergency contacts endpoint. An add POSTs contacts built from the device's address
 * book, and a sync sends a GET. On success, either request replaces the user's stored rows for the
 * circle with the list in the response. The static start methods build the intents, query reads
 * the same SQLite table through the private helper, and the finishing broadcast tells callers when
 * to read again.
 */
package com.miritec.android.emergencycontacts;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.emergencycontacts.ContactUtils;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the user's emergency contacts of a circle: adds device contacts (with their invite codes)
 * on the server, and copies the server's list into a local table that query() reads. Broadcasts
 * .CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED after an add and
 * .CustomIntent.ACTION_EMERGENCY_CONTACTS_SYNCED after a sync, with EXTRA_FAILED when it failed.
 */
public class ContactsSyncService extends IntentService {

	private static final String TAG = "ContactsSyncService";
	/**
	 * The circle id is formatted into the path.
	 */
	private static final String URL = "https://api.example/v3/circles/%s/emergencyContacts";
	private static final String ACTION_SYNC = "ACTION_SYNC";
	private static final String ACTION_ADD = "ACTION_ADD";
	private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";
	private static final String EXTRA_LOOKUP_KEYS = "EXTRA_LOOKUP_KEYS";
	/**
	 * Parallel to EXTRA_LOOKUP_KEYS: the code at index i belongs to the contact at index i.
	 */
	private static final String EXTRA_CODES = "EXTRA_CODES";
	/** Set on the broadcast when the request failed. */
	public static final String EXTRA_FAILED = "EXTRA_FAILED";

	/** Columns of query()'s cursor. */
	public static final String[] COLUMNS = {"_id", "server_id", "first_name", "last_name",
			"phone", "email", "code", "accepted"};
	/**
	 * Rows are scoped by user_id and circle_id, so one table holds the lists of every user and
	 * circle.
	 */
	private static final String TABLE = "emergency_contacts";

	public ContactsSyncService() {
		super(TAG);
	}

	public static void startSync(Context context, String userId, String circleId) {
		context.startService(intent(context, ACTION_SYNC, userId, circleId));
	}

	/**
	 * Adds the device contacts with these lookup keys, each with the code at the same index.
	 */
	public static void addContacts(Context context, String userId, String circleId,
			String[] lookupKeys, String[] codes) {
		context.startService(intent(context, ACTION_ADD, userId, circleId)
				.putExtra(EXTRA_LOOKUP_KEYS, lookupKeys).putExtra(EXTRA_CODES, codes));
	}

	/**
	 * The stored emergency contacts of the user in the circle, by first name.
	 */
	public static Cursor query(Context context, String userId, String circleId) {
		// Each call opens a new helper, and the caller closes the returned cursor; the first-name
		// sort ignores case.
		return new Store(context).getReadableDatabase().query(TABLE, COLUMNS,
				"user_id = ? AND circle_id = ?", new String[] {userId, circleId}, null, null,
				"first_name COLLATE NOCASE");
	}

	private static Intent intent(Context context, String action, String userId, String circleId) {
		return new Intent(context, ContactsSyncService.class).setAction(action)
				.putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_CIRCLE_ID, circleId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String userId = intent.getStringExtra(EXTRA_USER_ID);
		String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
		String url = String.format(URL, circleId);
		// The broadcast action is the package name plus a suffix picked by the request's action;
		// any action other than ACTION_ADD counts as a sync.
		Intent done = new Intent(getPackageName() + (ACTION_ADD.equals(intent.getAction())
				? ".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED" : ".CustomIntent.ACTION_EMERGENCY_CONTACTS_SYNCED"));
		try {
			ApiResponse response;
			if (ACTION_ADD.equals(intent.getAction())) {
				Map<String, String> params = new HashMap<String, String>();
				// The contacts are sent as one form parameter that holds the text of the JSON
				// array.
				params.put("emergencyContacts", toJson(intent.getStringArrayExtra(EXTRA_LOOKUP_KEYS),
						intent.getStringArrayExtra(EXTRA_CODES)).toString());
				response = ApiClient.post(this, url, params);
			} else {
				response = ApiClient.get(this, url);
			}
			// A non-success status sends the failed broadcast and leaves the stored rows as they
			// were.
			if (!HttpStatusUtils.isSuccess(response.statusCode)) {
				Logger.error(TAG, "Emergency contacts not saved: " + response.statusCode);
				sendBroadcast(done.putExtra(EXTRA_FAILED, true));
				return;
			}
			// A response without an emergencyContacts array throws and ends in the catch, so it is
			// reported as a failure too.
			store(userId, circleId, response.json.getJSONArray("emergencyContacts"));
			sendBroadcast(done);
		} catch (Exception e) {
			Logger.log(TAG, "Emergency contacts request failed", e);
			sendBroadcast(done.putExtra(EXTRA_FAILED, true));
		}
	}

	/**
	 * The server's form of the contacts: names from the device, every phone and email, the code.
	 */
	private JSONArray toJson(String[] lookupKeys, String[] codes) throws Exception {
		JSONArray contacts = new JSONArray();
		// codes needs at least as many entries as lookupKeys; a shorter array throws, which
		// onHandleIntent reports as a failure.
		for (int i = 0; i < lookupKeys.length; i++) {
			List<String> emails = new ArrayList<String>();
			List<String> phones = new ArrayList<String>();
			// Fills both lists for this contact; every phone becomes a {"number": ...} object and
			// every email a plain string.
			ContactUtils.getEmailsAndPhones(this, lookupKeys[i], emails, phones);
			JSONArray numbers = new JSONArray();
			for (String phone : phones) {
				numbers.put(new JSONObject().put("number", phone));
			}
			String[] name = name(lookupKeys[i]);
			contacts.put(new JSONObject().put("firstName", name[0]).put("lastName", name[1])
					.put("phoneNumbers", numbers).put("emails", new JSONArray(emails))
					.put("code", codes[i]));
		}
		return contacts;
	}

	/**
	 * Given and family name of the contact; the display name as first name when it has no parts.
	 */
	private String[] name(String lookupKey) {
		Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
				new String[] {StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, Data.DISPLAY_NAME},
				Data.LOOKUP_KEY + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] {lookupKey, StructuredName.CONTENT_ITEM_TYPE}, null);
		String[] name = {"", ""};
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Reads the first structured-name row: a contact with only a display name gets
				// that name as its first name and "" as its last name.
				name[0] = cursor.getString(0) != null ? cursor.getString(0) : cursor.getString(2);
				name[1] = cursor.getString(1) != null ? cursor.getString(1) : "";
			}
			cursor.close();
		}
		return name;
	}

	private void store(String userId, String circleId, JSONArray contacts) throws Exception {
		SQLiteDatabase db = new Store(this).getWritableDatabase();
		// The delete and the inserts share one transaction, so an exception partway through rolls
		// back and the old rows stay.
		db.beginTransaction();
		try {
			// The list is replaced, not merged: every row of this user and circle is deleted
			// first, so contacts that are gone from the server also disappear locally.
			db.delete(TABLE, "user_id = ? AND circle_id = ?", new String[] {userId, circleId});
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject contact = contacts.getJSONObject(i);
				JSONArray phones = contact.optJSONArray("phoneNumbers");
				JSONArray emails = contact.optJSONArray("emails");
				ContentValues values = new ContentValues();
				values.put("user_id", userId);
				values.put("circle_id", circleId);
				values.put("server_id", contact.optString("id"));
				values.put("first_name", contact.optString("firstName"));
				values.put("last_name", contact.optString("lastName"));
				// Only the first phone and the first email are stored; a contact with none gets
				// NULL.
				values.put("phone", phones == null || phones.length() == 0 ? null
						: phones.getJSONObject(0).optString("number"));
				values.put("email", emails == null || emails.length() == 0 ? null : emails.optString(0));
				values.put("code", contact.optString("code"));
				// Stored as 1 or 0; a missing flag counts as not accepted.
				values.put("accepted", contact.optBoolean("accepted") ? 1 : 0);
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	private static class Store extends SQLiteOpenHelper {
		Store(Context context) {
			// The helper gets the application context, so it holds no activity; schema version 1.
			super(context.getApplicationContext(), "emergency_contacts.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " user_id TEXT, circle_id TEXT, server_id TEXT, first_name TEXT,"
					+ " last_name TEXT, phone TEXT, email TEXT, code TEXT, accepted INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
