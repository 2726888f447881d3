/*
 * Lets the user tick contacts for a circle and then moves on to the kids step with them. The picks
 * live in selectedContacts, which both contact pages share by reference. A tap toggles the entry,
 * refreshes both pages and updates the Next button. The pager, tabs and list pages are filled in
 * later by the contact search receiver, which writes straight into this fragment's package-visible
 * fields, so onCreateView must have run before it reports. A success from the kids or email step
 * closes the hosting activity.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.addmember.Contact;

import java.util.HashMap;

/**
 * Picks family from the device's contacts: recommended ones and all of them, as two tabs when
 * there are recommendations. Next asks which picked ones are kids (OnboardingAddKidsActivity),
 * which sends the invites; people not in the contacts can be invited by email. A sent invite
 * finishes the screen with RESULT_OK. The contact pages are built by ContactSearchResultReceiver
 * when the contact search reports.
 */
public class OnboardingAddFamilyFragment extends Fragment implements ContactSelectListener {

	private static final String ARG_CIRCLE_ID = "ARG_CIRCLE_ID";
	private static final String ARG_SHOW_CIRCLE_NAME_AS_TITLE = "ARG_SHOW_CIRCLE_NAME_AS_TITLE";
	private static final String ARG_PRESELECT_RECOMMENDED = "ARG_PRESELECT_RECOMMENDED";
	private static final String ARG_CONTACTS_HOLDER = "ARG_CONTACTS_HOLDER";
	private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
	private static final int REQUEST_KIDS = 1;
	private static final int REQUEST_EMAIL = 2;

	private String circleId;
	/**
	 * All three are set in onCreate: two from the arguments and isFirstCircle from the stored
	 * circle count. The receiver reads them to decide on preselection and on the analytics event
	 * name.
	 */
	boolean preselectRecommended, isOnboarding, isFirstCircle;
	/**
	 * Set by the contact search receiver; contactsLoaded stays false until it reports, which keeps
	 * the loading view shown.
	 */
	boolean hasContacts, hasRecommendedContacts, contactsLoaded;
	ContactListFragment recommendedFragment, allContactsFragment;
	/** Lookup key to name of each picked contact. */
	final HashMap<String, String> selectedContacts = new HashMap<String, String>();
	View rootView, firstTab, secondTab, tabsContainer, contactsContainer;
	/**
	 * Tab clicks jump the pager to page 0 or 1; the receiver attaches these listeners only when
	 * there are recommended contacts.
	 */
	View.OnClickListener firstTabClickListener = new TabClickListener(0);
	View.OnClickListener secondTabClickListener = new TabClickListener(1);
	OnboardingPagerAdapter pagerAdapter;
	ViewPager viewPager;
	ViewPager.OnPageChangeListener pageChangeListener = new TabPageChangeListener();
	private Button nextButton;

	public static OnboardingAddFamilyFragment newInstance(String circleId, boolean showCircleNameAsTitle,
			boolean preselectRecommended, ResultHolder contactsHolder, boolean isOnboarding) {
		OnboardingAddFamilyFragment fragment = new OnboardingAddFamilyFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CIRCLE_ID, circleId);
		args.putBoolean(ARG_SHOW_CIRCLE_NAME_AS_TITLE, showCircleNameAsTitle);
		args.putBoolean(ARG_PRESELECT_RECOMMENDED, preselectRecommended);
		args.putParcelable(ARG_CONTACTS_HOLDER, contactsHolder);
		args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		circleId = args.getString(ARG_CIRCLE_ID);
		preselectRecommended = args.getBoolean(ARG_PRESELECT_RECOMMENDED);
		isOnboarding = args.getBoolean(ARG_IS_ONBOARDING);
		// One circle or none counts as the first circle, which selects the create-circle analytics
		// event over the second-circle one.
		isFirstCircle = CircleManager.getInstance(getActivity()).getCircles().size() <= 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.onboarding_add_family, container, false);
		Circle circle = CircleManager.getInstance(getActivity()).getCircle(circleId);
		TextView title = (TextView) rootView.findViewById(R.id.add_family_title);
		if (getArguments().getBoolean(ARG_SHOW_CIRCLE_NAME_AS_TITLE) && circle != null) {
			title.setText(circle.getName());
		}
		tabsContainer = rootView.findViewById(R.id.add_family_tabs);
		contactsContainer = rootView.findViewById(R.id.add_family_contacts);
		nextButton = (Button) rootView.findViewById(R.id.add_family_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked map is handed over as it stands; Next is disabled while the map is
				// empty, so at least one contact goes along.
				OnboardingAddKidsActivity.start(OnboardingAddFamilyFragment.this, REQUEST_KIDS, circleId,
						selectedContacts, isOnboarding);
			}
		});
		rootView.findViewById(R.id.add_family_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnboardingAddEmailActivity.startForResult(OnboardingAddFamilyFragment.this, REQUEST_EMAIL,
						circleId, null, null, isOnboarding);
			}
		});
		// Runs before any contacts arrive, so the loading view shows and Next counts zero picks
		// until the receiver calls this again.
		updateViews();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ResultHolder contactsHolder = getArguments().getParcelable(ARG_CONTACTS_HOLDER);
		if (contactsHolder != null) {
			// The receiver is attached only once the view exists, because building the pages reads
			// rootView and the containers set in onCreateView. Without a holder the pages are
			// never built.
			contactsHolder.setReceiver(new ContactSearchResultReceiver(this, new Handler()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success from either follow-up screen means invites went out, so this screen passes
		// RESULT_OK up and closes.
		if ((requestCode == REQUEST_KIDS || requestCode == REQUEST_EMAIL) && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	@Override
	public void onContactSelected(Contact contact) {
		selectContact(contact);
		// Both pages are refreshed because a contact can appear on each and their check boxes must
		// agree; a page not yet created is skipped.
		for (ContactListFragment list : new ContactListFragment[] {recommendedFragment, allContactsFragment}) {
			if (list != null) {
				list.refresh();
			}
		}
		updateViews();
	}

	/**
	 * Picks the contact, or drops it when it was picked.
	 */
	final void selectContact(Contact contact) {
		// A non-null removal means the contact was picked and is now dropped; otherwise it is
		// added under its lookup key with its full name.
		if (selectedContacts.remove(contact.getLookupKey()) == null) {
			selectedContacts.put(contact.getLookupKey(), contact.getFullName());
		}
	}

	final void setupSinglePage() {
		viewPager.setCurrentItem(0);
	}

	final void setupTabs() {
		// Opens on the recommended tab when recommendations are preselected, and otherwise on all
		// contacts.
		showTab(preselectRecommended ? 0 : 1);
	}

	private void showTab(int position) {
		viewPager.setCurrentItem(position);
		firstTab.setSelected(position == 0);
		secondTab.setSelected(position == 1);
	}

	final void updateViews() {
		nextButton.setEnabled(!selectedContacts.isEmpty());
		nextButton.setText(getString(R.string.add_family_next, selectedContacts.size()));
		// The loading indicator stays visible until the receiver sets contactsLoaded.
		rootView.findViewById(R.id.add_family_loading).setVisibility(contactsLoaded ? View.GONE : View.VISIBLE);
	}

	private class TabClickListener implements View.OnClickListener {
		private final int position;

		TabClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			showTab(position);
		}
	}

	private class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Keeps the tab highlight in step when the user swipes the pager instead of tapping a
			// tab.
			firstTab.setSelected(position == 0);
			secondTab.setSelected(position == 1);
		}
	}
}
