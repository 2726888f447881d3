/*
 * Fills the shared overview layout with the no-places text and an add-place button, which opens
 * OnboardingAddPlaceActivity for a result. onActivityResult reacts only to a successful add. It
 * then either finishes a full-screen host or asks UpdateService to fetch the given circle's places
 * again.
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
import com.miritec.android.services.UpdateService;

/**
 * Shown while a circle has no places, with the way to add one. Full screen (onboarding), an added
 * place finishes the screen with RESULT_OK; inside another screen the circle's places are fetched
 * again.
 */
public class NoPlacesFragment extends Fragment {

	private static final String ARG_FULL_SCREEN = "ARG_FULL_SCREEN";
	private static final String ARG_CIRCLE_ID = "ARG_CIRCLE_ID";
	private static final int REQUEST_ADD_PLACE = 1;

	public static NoPlacesFragment newInstance(boolean fullScreen) {
		// No circle id is stored here, so a successful add inside another screen fetches nothing.
		return newInstance(fullScreen, null);
	}

	public static NoPlacesFragment newInstance(boolean fullScreen, String circleId) {
		NoPlacesFragment fragment = new NoPlacesFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_FULL_SCREEN, fullScreen);
		args.putString(ARG_CIRCLE_ID, circleId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboarding_overview, container, false);
		((TextView) view.findViewById(R.id.overview_text)).setText(R.string.no_places_text);
		Button action = (Button) view.findViewById(R.id.overview_action);
		action.setText(R.string.no_places_add);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnboardingAddPlaceActivity.start(NoPlacesFragment.this, REQUEST_ADD_PLACE);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled add or any other request code leaves everything as it is.
		if (requestCode != REQUEST_ADD_PLACE || resultCode != Activity.RESULT_OK) {
			return;
		}
		// Full screen wins: the host is finished even when a circle id was also given.
		if (getArguments().getBoolean(ARG_FULL_SCREEN)) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else if (getArguments().getString(ARG_CIRCLE_ID) != null) {
			// The circle id from the arguments selects which circle's places are requested again.
			UpdateService.requestPlaces(getActivity(), getArguments().getString(ARG_CIRCLE_ID));
		}
	}
}
