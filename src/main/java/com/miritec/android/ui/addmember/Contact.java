/*
 * Holds one address-book contact and passes it between components as a Parcelable. The ids and
 * name parts are fixed at construction. The email and phone lists start empty and are filled by
 * callers through the live lists the getters return. writeToParcel and the private Parcel
 * constructor must keep the same order: five strings, then emails, then phones.
 */
package com.miritec.android.ui.addmember;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the device's address book: its ids, names, emails and phone numbers.
 */
public class Contact implements Parcelable {

	private final String contactId;
	private final String lookupKey;
	private final String displayName;
	private final String firstName;
	private final String lastName;
	/**
	 * The field is final but the list is not read-only: getEmails hands out this very list, so
	 * adding to what it returns changes the contact.
	 */
	private final ArrayList<String> emails = new ArrayList<String>();
	private final ArrayList<String> phones = new ArrayList<String>();

	public Contact(String contactId, String lookupKey, String displayName, String firstName,
			String lastName) {
		this.contactId = contactId;
		this.lookupKey = lookupKey;
		this.displayName = displayName;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	private Contact(Parcel in) {
		// Reads the five strings in the order writeToParcel wrote them, then fills the lists the
		// field initialisers already created.
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		in.readStringList(emails);
		in.readStringList(phones);
	}

	public String getContactId() {
		return contactId;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	/**
	 * "First Last" when the name parts are known, else the display name.
	 */
	public String getFullName() {
		// Null parts count as empty, so a last name of "Smith" alone gives " Smith", trimmed to
		// "Smith". With both parts null the result is empty and the display name is returned
		// instead, which may itself be null.
		String name = (getFirstName() + " " + getLastName()).trim();
		return TextUtils.isEmpty(name) ? displayName : name;
	}

	public List<String> getEmails() {
		return emails;
	}

	public List<String> getPhones() {
		return phones;
	}

	@Override
	public String toString() {
		return getFullName() + " " + emails + " " + phones;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contactId);
		dest.writeString(lookupKey);
		dest.writeString(displayName);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeStringList(emails);
		dest.writeStringList(phones);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
