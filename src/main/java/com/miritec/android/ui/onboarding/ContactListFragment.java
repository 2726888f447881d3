package com.miritec.android.ui.onboarding;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.ui.account.LetterContactsPair;
import com.miritec.android.ui.addmember.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A list of contacts (given as Contacts, or as LetterContactsPairs shown under their letter).
 * Taps go to the ContactSelectListener. With multi-select each row has a check box that shows
 * whether the contact's lookup key is in the selected-contacts map; the listener changes the map
 * and calls refresh(). A filter shows only the contacts whose name contains its text.
 */
public class ContactListFragment extends Fragment {

	private static final String ARG_ITEMS = "ARG_ITEMS";
	private static final String ARG_MULTI_SELECT = "ARG_MULTI_SELECT";

	private ScrollView scrollView;
	private int scrollX, scrollY;
	private ContactSelectListener listener;
	private HashMap<String, String> selectedContacts;
	private LinearLayout listView;
	private String filter = "";

	public static ContactListFragment newInstance(ArrayList<? extends Parcelable> items,
			boolean multiSelect) {
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_ITEMS, items);
		args.putBoolean(ARG_MULTI_SELECT, multiSelect);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The host's scroll view that holds this list; it goes back to (x, y) when the filter
	 * changes. Without one the list scrolls by itself.
	 */
	public void setScrollView(ScrollView scrollView, int x, int y) {
		this.scrollView = scrollView;
		scrollX = x;
		scrollY = y;
	}

	public void setContactSelectListener(ContactSelectListener listener) {
		this.listener = listener;
	}

	public void setSelectedContacts(HashMap<String, String> selectedContacts) {
		this.selectedContacts = selectedContacts;
	}

	public void setFilter(String text) {
		filter = text.trim().toLowerCase(Locale.getDefault());
		refresh();
		if (scrollView != null) {
			scrollView.scrollTo(scrollX, scrollY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new LinearLayout(getActivity());
		listView.setOrientation(LinearLayout.VERTICAL);
		for (Parcelable item : getArguments().<Parcelable>getParcelableArrayList(ARG_ITEMS)) {
			if (item instanceof LetterContactsPair) {
				TextView header = (TextView) inflater.inflate(R.layout.contact_list_header, listView, false);
				header.setText(((LetterContactsPair) item).letter);
				listView.addView(header);
				for (Contact contact : ((LetterContactsPair) item).contacts) {
					addRow(inflater, contact);
				}
			} else {
				addRow(inflater, (Contact) item);
			}
		}
		refresh();
		if (scrollView != null) {
			return listView;
		}
		ScrollView ownScrollView = new ScrollView(getActivity());
		ownScrollView.addView(listView);
		return ownScrollView;
	}

	private void addRow(LayoutInflater inflater, final Contact contact) {
		View row = inflater.inflate(R.layout.contact_list_item, listView, false);
		row.setTag(contact);
		((TextView) row.findViewById(R.id.contact_name)).setText(contact.getFullName());
		row.findViewById(R.id.contact_check).setVisibility(
				getArguments().getBoolean(ARG_MULTI_SELECT) ? View.VISIBLE : View.GONE);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onContactSelected(contact);
					listener.onContactSelect(contact);
				}
			}
		});
		listView.addView(row);
	}

	/**
	 * Shows the current selection and filter.
	 */
	public void refresh() {
		if (listView == null) {
			return;
		}
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			if (!(row.getTag() instanceof Contact)) {
				continue;
			}
			Contact contact = (Contact) row.getTag();
			row.setVisibility(contact.getFullName().toLowerCase(Locale.getDefault()).contains(filter)
					? View.VISIBLE : View.GONE);
			((CheckBox) row.findViewById(R.id.contact_check)).setChecked(selectedContacts != null
					&& selectedContacts.containsKey(contact.getLookupKey()));
		}
	}
}
