/*
 * Shows one check box per picked contact, labelled with its name and tagged with its lookup key.
 * On Send the boxes become a map from lookup key to age group. SendInvitesTask sends the invites
 * off the main thread behind a wait dialog, then either shows the error or logs the event and
 * finishes the activity with RESULT_OK.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.miritec.android.R;
import com.miritec.android.models.Invite;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.utils.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks which of the picked contacts are kids, then invites them all to the circle, each with its
 * age group. Finishes with RESULT_OK once the invites are sent.
 */
public class OnboardingAddKidsFragment extends Fragment {

	private static final String ARG_CIRCLE_ID = "ARG_CIRCLE_ID";
	private static final String ARG_CONTACTS = "ARG_CONTACTS";
	private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";

	private LinearLayout kidsList;

	/**
	 * contacts maps each picked contact's lookup key to its name.
	 */
	public static OnboardingAddKidsFragment newInstance(String circleId, HashMap<String, String> contacts,
			boolean isOnboarding) {
		OnboardingAddKidsFragment fragment = new OnboardingAddKidsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CIRCLE_ID, circleId);
		args.putSerializable(ARG_CONTACTS, contacts);
		args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboarding_add_kids, container, false);
		kidsList = (LinearLayout) view.findViewById(R.id.add_kids_list);
		Map<String, String> contacts = (Map<String, String>) getArguments().getSerializable(ARG_CONTACTS);
		// Rows follow the map's iteration order, not the order in which the contacts were picked.
		for (Map.Entry<String, String> contact : contacts.entrySet()) {
			CheckBox row = (CheckBox) inflater.inflate(R.layout.onboarding_add_kids_item, kidsList, false);
			row.setText(contact.getValue());
			row.setTag(contact.getKey());
			kidsList.addView(row);
		}
		view.findViewById(R.id.add_kids_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, FamilyMember.AgeGroup> ageGroups = new HashMap<String, FamilyMember.AgeGroup>();
				for (int i = 0; i < kidsList.getChildCount(); i++) {
					CheckBox row = (CheckBox) kidsList.getChildAt(i);
					// Every contact goes into the map, so all of them are invited: a ticked box
					// makes the contact CHILD, an unticked one ADULT.
					ageGroups.put((String) row.getTag(),
							row.isChecked() ? FamilyMember.AgeGroup.CHILD : FamilyMember.AgeGroup.ADULT);
				}
				new SendInvitesTask(ageGroups).execute();
			}
		});
		return view;
	}

	private class SendInvitesTask extends DialogAsyncTask<Void, Void, Exception> {
		private final HashMap<String, FamilyMember.AgeGroup> ageGroups;

		SendInvitesTask(HashMap<String, FamilyMember.AgeGroup> ageGroups) {
			super(getActivity(), R.string.please_wait);
			this.ageGroups = ageGroups;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// The lookup keys are sent both as an array and as the keys of the age-group map.
				// Any exception is returned rather than thrown, so onComplete can report it.
				Invite.sendAddMembers(getActivity(), getArguments().getString(ARG_CIRCLE_ID),
						ageGroups.keySet().toArray(new String[0]), ageGroups);
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onComplete(Exception error) {
			Activity activity = getActivity();
			// The fragment may have been detached while the task ran, and then there is nothing to
			// update or finish.
			if (activity == null) {
				return;
			}
			if (error != null) {
				// On failure the screen stays open, so Send can be pressed again.
				AddCircleFragment.showError(activity, error);
				return;
			}
			// The event name tells the onboarding flow apart from the other flows.
			Analytics.logEvent(getArguments().getBoolean(ARG_IS_ONBOARDING)
					? "create-circle-invites-sent" : "circle-invites-sent");
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}
}
