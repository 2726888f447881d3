/*
 * Carries one section of a sectioned contact list through a Parcel, for example inside an Intent
 * or Bundle. writeToParcel writes the letter and then the contacts as a typed list. CREATOR reads
 * them back in the same order, rebuilding each Contact with Contact.CREATOR.
 */
package com.miritec.android.ui.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.ui.addmember.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a contact list: its heading letter and the contacts under it.
 */
public class LetterContactsPair implements Parcelable {

	public final String letter;
	public final List<Contact> contacts;

	public LetterContactsPair(String letter, List<Contact> contacts) {
		this.letter = letter;
		this.contacts = contacts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(letter);
		dest.writeTypedList(contacts);
	}

	public static final Parcelable.Creator<LetterContactsPair> CREATOR = new Parcelable.Creator<LetterContactsPair>() {
		@Override
		public LetterContactsPair createFromParcel(Parcel in) {
			// The read order must match writeToParcel: the string first, then the typed list.
			// Swapping the two would misread the parcel.
			String letter = in.readString();
			ArrayList<Contact> contacts = in.createTypedArrayList(Contact.CREATOR);
			return new LetterContactsPair(letter, contacts);
		}

		@Override
		public LetterContactsPair[] newArray(int size) {
			return new LetterContactsPair[size];
		}
	};
}
