/*
 * Explains adding family and starts the contact search as soon as the fragment is created, so
 * results can be ready by the time the user moves on. The search writes into contactsHolder, which
 * is handed to OnboardingAddFamilyActivity together with the active circle's id. A RESULT_OK from
 * that screen finishes the host.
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
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.account.ContactSearchTask;

/**
 * Why to add family to the active circle, with the way to do it. The device's contacts are read
 * while this shows. Added family finishes the screen with RESULT_OK.
 */
public class OnboardingAddFamilyOverviewFragment extends Fragment {

	private static final String ARG_ANIMATE_FRAMES_IN = "ARG_ANIMATE_FRAMES_IN";
	private static final String ARG_ALTERNATE_FRAMES = "ARG_ALTERNATE_FRAMES";
	private static final int REQUEST_ADD_FAMILY = 1;

	/**
	 * Shared between the search task started in onCreate and the family screen opened from the
	 * action button.
	 */
	private final ResultHolder contactsHolder = new ResultHolder();

	public static OnboardingAddFamilyOverviewFragment newInstance(boolean animateFramesIn,
			boolean alternateFrames) {
		OnboardingAddFamilyOverviewFragment fragment = new OnboardingAddFamilyOverviewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_ANIMATE_FRAMES_IN, animateFramesIn);
		args.putBoolean(ARG_ALTERNATE_FRAMES, alternateFrames);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		User user = UserManager.getInstance(getActivity()).getCurrentUser();
		if (user != null) {
			// Without a current user no search is started from here.
			new ContactSearchTask(getActivity(), user.getFirstName(), user.getLastName(),
					user.getEmail(), contactsHolder).execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboarding_overview, container, false);
		((TextView) view.findViewById(R.id.overview_text)).setText(
				getArguments().getBoolean(ARG_ALTERNATE_FRAMES) ? R.string.add_family_overview_text_alternate
						: R.string.add_family_overview_text);
		Button action = (Button) view.findViewById(R.id.overview_action);
		action.setText(R.string.add_family_default_title);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The active circle is looked up when the button is tapped, not when the fragment
				// is created.
				OnboardingAddFamilyActivity.start(OnboardingAddFamilyOverviewFragment.this, REQUEST_ADD_FAMILY,
						CircleManager.getInstance(getActivity()).getActiveCircleId(), true, true,
						contactsHolder, true);
			}
		});
		// When requested, the view starts fully transparent and fades to full opacity with the
		// default animation.
		if (getArguments().getBoolean(ARG_ANIMATE_FRAMES_IN)) {
			view.setAlpha(0f);
			view.animate().alpha(1f);
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful add-family result closes the host; cancelling returns to this
		// explanation.
		if (requestCode == REQUEST_ADD_FAMILY && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
}
