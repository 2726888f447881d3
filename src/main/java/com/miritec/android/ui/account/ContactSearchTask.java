/*
 * Builds the contact lists for the member pickers from the contacts provider and delivers them as
 * one Bundle, with result code 0, through a ResultHolder. loadContacts makes two passes over a
 * single Data query: the first groups rows by lookup key and picks up names, and the second fills
 * in emails and normalized phones. doInBackground then drops the user's own entry and, if asked,
 * any contact without a phone, and collects the last-name matches. Because delivery goes through
 * the holder, a receiver attached after the task finishes still gets the result.
 */
package com.miritec.android.ui.account;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.ui.emergencycontacts.ContactUtils;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's contacts in the background and sends them to the holder: all of them under
 * EXTRA_ALL_CONTACTS (ArrayList of Contact) and those sharing the user's last name under
 * EXTRA_RECOMMENDED_CONTACTS (one LetterContactsPair, or none when there are no such contacts).
 * The user's own entry (same email, or same first and last name) is left out.
 */
public class ContactSearchTask extends AsyncTask<Void, Void, Bundle> {

	public static final String EXTRA_ALL_CONTACTS = "EXTRA_ALL_CONTACTS";
	public static final String EXTRA_RECOMMENDED_CONTACTS = "EXTRA_RECOMMENDED_CONTACTS";
	private static final String TAG = "ContactSearchTask";

	private final Context context;
	private final String firstName;
	private final String lastName;
	private final String email;
	private final boolean phonesOnly;
	private final ResultHolder resultHolder;

	public ContactSearchTask(Context context, String firstName, String lastName, String email,
			ResultHolder resultHolder) {
		this(context, firstName, lastName, email, false, resultHolder);
	}

	/**
	 * With phonesOnly, contacts without a phone number are left out (they can't get a text).
	 */
	public ContactSearchTask(Context context, String firstName, String lastName, String email,
			boolean phonesOnly, ResultHolder resultHolder) {
		// Keeping the application context means the running task holds no reference to the calling
		// activity.
		this.context = context.getApplicationContext();
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phonesOnly = phonesOnly;
		this.resultHolder = resultHolder;
	}

	@Override
	protected Bundle doInBackground(Void... params) {
		ArrayList<Contact> all = new ArrayList<Contact>();
		ArrayList<Contact> recommended = new ArrayList<Contact>();
		for (Contact contact : loadContacts()) {
			// This filter runs before either list is filled, so a contact skipped here appears in
			// neither list.
			if (isSelf(contact) || (phonesOnly && contact.getPhones().isEmpty())) {
				continue;
			}
			all.add(contact);
			// The match ignores case, so lastName "smith" recommends a contact whose last name is
			// "Smith". An empty or null lastName recommends nobody.
			if (!TextUtils.isEmpty(lastName) && lastName.equalsIgnoreCase(contact.getLastName())) {
				recommended.add(contact);
			}
		}
		Bundle result = new Bundle();
		result.putParcelableArrayList(EXTRA_ALL_CONTACTS, all);
		// When nothing matches, the recommended extra is absent rather than empty, so a reader of
		// the bundle must handle a missing key.
		if (!recommended.isEmpty()) {
			ArrayList<LetterContactsPair> pairs = new ArrayList<LetterContactsPair>();
			// The group is labelled with the user's last name as passed in, not with the contacts'
			// spelling of it.
			pairs.add(new LetterContactsPair(lastName, recommended));
			result.putParcelableArrayList(EXTRA_RECOMMENDED_CONTACTS, pairs);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bundle result) {
		// This runs on the main thread, and the holder keeps the bundle if no receiver has been
		// set yet.
		resultHolder.send(0, result);
	}

	private boolean isSelf(Contact contact) {
		// The email is matched exactly and case-sensitively against the contact's email list.
		if (!TextUtils.isEmpty(email) && contact.getEmails().contains(email)) {
			return true;
		}
		// A name match needs a non-empty firstName and a non-null lastName, each equal ignoring
		// case. For example, user "Ann Lee" matches a contact with first name "ann" and last name
		// "LEE".
		return !TextUtils.isEmpty(firstName) && firstName.equalsIgnoreCase(contact.getFirstName())
				&& lastName != null && lastName.equalsIgnoreCase(contact.getLastName());
	}

	/**
	 * One contact per lookup key, in display-name order, with its names, emails and phones.
	 */
	private Iterable<Contact> loadContacts() {
		// Both maps are keyed by lookup key. Each names array holds the contact id, display name,
		// given name and family name. LinkedHashMap keeps the cursor's order.
		Map<String, String[]> names = new LinkedHashMap<String, String[]>();
		Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		// A single query covers all three data kinds and is sorted by display name ignoring case.
		// That sort is what orders the returned contacts.
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.CONTACT_ID, Data.LOOKUP_KEY, Data.DISPLAY_NAME, Data.MIMETYPE,
						Data.DATA1, Data.DATA2, Data.DATA3},
				Data.MIMETYPE + " IN (?, ?, ?)",
				new String[] {StructuredName.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
						Phone.CONTENT_ITEM_TYPE},
				Data.DISPLAY_NAME + " COLLATE NOCASE");
		// With no cursor, the empty collection yields empty result lists rather than an error.
		if (cursor == null) {
			Logger.warn(TAG, "No contacts provider");
			return contacts.values();
		}
		try {
			while (cursor.moveToNext()) {
				String key = cursor.getString(1);
				String[] row = names.get(key);
				// The first row seen for a key sets the contact id and display name, and later
				// rows for the same contact reuse that array.
				if (row == null) {
					row = new String[] {cursor.getString(0), cursor.getString(2), null, null};
					names.put(key, row);
				}
				String mimeType = cursor.getString(3);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// For structured-name rows, DATA2 and DATA3 are the given-name and family-name
					// columns.
					row[2] = cursor.getString(5);
					row[3] = cursor.getString(6);
				}
			}
			// The cursor is rewound to before the first row so the second pass starts at row 0.
			// Every Contact must exist before that pass, because a contact's email or phone row
			// can sort ahead of its name row.
			cursor.moveToPosition(-1);
			for (Map.Entry<String, String[]> e : names.entrySet()) {
				String[] row = e.getValue();
				contacts.put(e.getKey(), new Contact(row[0], e.getKey(), row[1], row[2], row[3]));
			}
			while (cursor.moveToNext()) {
				// This lookup always finds a contact, because the first pass added every key this
				// cursor holds.
				Contact contact = contacts.get(cursor.getString(1));
				String mimeType = cursor.getString(3);
				// DATA1 holds the address for email rows and the number for phone rows. Name rows
				// fall through both branches below.
				String value = cursor.getString(4);
				if (TextUtils.isEmpty(value)) {
					continue;
				}
				if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
					contact.getEmails().add(value);
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// Phones are stored in the form ContactUtils.normalizePhone returns, not as
					// they were typed in the contacts app.
					contact.getPhones().add(ContactUtils.normalizePhone(context, value));
				}
			}
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			cursor.close();
		}
		return contacts.values();
	}
}
