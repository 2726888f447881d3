/*
 * Explains what a circle is and starts the add-circle screen for a result, passing on its
 * onboarding and invitee flags. When that screen answers REQUEST_ADD_CIRCLE with RESULT_OK, this
 * fragment finishes its own activity with RESULT_OK too. That passes the success on to whatever
 * started this screen.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miritec.android.R;

/**
 * What a circle is, with the way to create one. A created circle finishes the screen with
 * RESULT_OK.
 */
public class AddCircleOverviewFragment extends Fragment {

	private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
	private static final String ARG_FOR_INVITEE = "ARG_FOR_INVITEE";
	/**
	 * The request code matched in onActivityResult to recognise the add-circle screen's reply.
	 */
	private static final int REQUEST_ADD_CIRCLE = 1;

	public static AddCircleOverviewFragment newInstance(boolean isOnboarding, boolean forInvitee) {
		AddCircleOverviewFragment fragment = new AddCircleOverviewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
		args.putBoolean(ARG_FOR_INVITEE, forInvitee);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboarding_overview, container, false);
		((TextView) view.findViewById(R.id.overview_text)).setText(R.string.add_circle_overview_text);
		Button action = (Button) view.findViewById(R.id.overview_action);
		action.setText(R.string.add_circle);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment itself is passed as the result target, along with both flags read
				// from the arguments.
				OnboardingAddCircleActivity.startForResult(AddCircleOverviewFragment.this,
						REQUEST_ADD_CIRCLE, getArguments().getBoolean(ARG_IS_ONBOARDING),
						getArguments().getBoolean(ARG_FOR_INVITEE));
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or any other result leaves this screen open, so the user can start again.
		if (requestCode == REQUEST_ADD_CIRCLE && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
}
