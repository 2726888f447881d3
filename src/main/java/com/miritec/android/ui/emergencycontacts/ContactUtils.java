package com.miritec.android.ui.emergencycontacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.miritec.android.utils.LocaleRegionUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a device contact's emails and phone numbers, and makes invite codes.
 */
public class ContactUtils {

	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A random code of the given length, of upper-case letters and digits.
	 */
	public static String generateCode(int length) {
		StringBuilder code = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		}
		return code.toString();
	}

	/**
	 * The phone number in the form members' numbers are compared in (E.164), or as given when
	 * it can't be read.
	 */
	public static String normalizePhone(Context context, String number) {
		PhoneNumber parsed = LocaleRegionUtils.parsePhoneNumber(context, number);
		return parsed == null ? number : LocaleRegionUtils.formatPhoneNumber(parsed);
	}

	/**
	 * Adds the emails and phone numbers of the contact with this lookup key to the lists.
	 */
	public static void getEmailsAndPhones(Context context, String lookupKey, List<String> emails,
			List<String> phones) {
		query(context, Data.LOOKUP_KEY, lookupKey, emails, phones);
	}

	/**
	 * Adds the emails and phone numbers of the contact with this contact id to the lists.
	 */
	public static void loadEmailsAndPhones(Context context, String contactId, List<String> emails,
			List<String> phones) {
		query(context, Data.CONTACT_ID, contactId, emails, phones);
	}

	public static List<String> getPhoneNumbers(Context context, String lookupKey) {
		List<String> phones = new ArrayList<String>();
		query(context, Data.LOOKUP_KEY, lookupKey, null, phones);
		return phones;
	}

	private static void query(Context context, String keyColumn, String key, List<String> emails,
			List<String> phones) {
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.MIMETYPE, Data.DATA1},
				keyColumn + " = ? AND " + Data.MIMETYPE + " IN (?, ?)",
				new String[] {key, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String value = cursor.getString(1);
				if (TextUtils.isEmpty(value)) {
					continue;
				}
				if (Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(0))) {
					String phone = normalizePhone(context, value);
					if (!phones.contains(phone)) {
						phones.add(phone);
					}
				} else if (emails != null) {
					emails.add(value);
				}
			}
		} finally {
			cursor.close();
		}
	}
}
