/*
 * Lets the user name a circle, creates it on the server, then stores it and makes it active. The
 * create button trims the name and refuses an empty one with a toast. Otherwise it runs
 * CreateCircleTask, which posts the name, parses the reply into a Circle, and adds and activates
 * it through CircleManager. onComplete shows any error through showError, which AddEmailFragment
 * also uses. On success it opens the map with a progress dialog during onboarding, and in every
 * success case it finishes the activity with RESULT_OK.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Names and creates a new circle, which becomes the active one. In onboarding the app then opens
 * the map with the onboarding progress; otherwise the screen finishes with RESULT_OK.
 */
public class AddCircleFragment extends Fragment {

	private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
	private static final String ARG_FOR_INVITEE = "ARG_FOR_INVITEE";

	private EditText nameEdit;

	/**
	 * Both flags travel in the arguments bundle, so they are still there when the fragment is
	 * recreated.
	 */
	public static AddCircleFragment newInstance(boolean isOnboarding, boolean forInvitee) {
		AddCircleFragment fragment = new AddCircleFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
		args.putBoolean(ARG_FOR_INVITEE, forInvitee);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboarding_add_circle, container, false);
		((TextView) view.findViewById(R.id.add_circle_header)).setText(
				getArguments().getBoolean(ARG_FOR_INVITEE) ? R.string.add_circle_header_invitee
						: R.string.add_circle_header);
		nameEdit = (EditText) view.findViewById(R.id.add_circle_name);
		view.findViewById(R.id.add_circle_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because of the trim, a name made only of spaces counts as empty.
				String name = nameEdit.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(getActivity(), R.string.add_circle_name_missing, Toast.LENGTH_LONG).show();
				} else {
					new CreateCircleTask(name).execute();
				}
			}
		});
		return view;
	}

	/**
	 * Creates the circle on the server and keeps it as the active circle.
	 */
	private class CreateCircleTask extends DialogAsyncTask<Void, Void, Exception> {
		private final String name;

		CreateCircleTask(String name) {
			super(getActivity(), R.string.please_wait);
			this.name = name;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Activity activity = getActivity();
			try {
				Map<String, String> values = new HashMap<String, String>();
				values.put("name", name);
				ApiResponse response = ApiClient.post(activity, Circles.BASE_URL, values);
				// A non-success status is thrown as an ApiException, so it leaves through the same
				// catch as network or parsing failures.
				if (!HttpStatusUtils.isSuccess(response.statusCode)) {
					throw new ApiException(response.statusCode, response.message);
				}
				Circle circle = Circle.fromJson(response.json);
				CircleManager circleManager = CircleManager.getInstance(activity);
				// The new circle is added to CircleManager first, then made active by its id.
				circleManager.addCircle(circle);
				circleManager.switchToCircle(circle.getId());
				return null;
			} catch (Exception e) {
				// Every failure comes back as the task's result instead of propagating, so
				// onComplete decides what the user sees.
				return e;
			}
		}

		@Override
		protected void onComplete(Exception error) {
			Activity activity = getActivity();
			// A fragment no longer attached has no activity, so nothing is shown or finished.
			if (activity == null) {
				return;
			}
			if (error != null) {
				AddCircleFragment.showError(activity, error);
				return;
			}
			// During onboarding the map is started first; in both cases the activity then sets
			// RESULT_OK and finishes.
			if (getArguments().getBoolean(ARG_IS_ONBOARDING)) {
				MainMapActivity.startWithProgressDialog(activity);
			}
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	/** A server task's failure: its message, or the general one. */
	static void showError(Activity activity, Exception error) {
		// An exception with a null or empty message falls back to the general communication error
		// text.
		Toast.makeText(activity, TextUtils.isEmpty(error.getMessage())
				? activity.getString(R.string.general_communication_error) : error.getMessage(),
				Toast.LENGTH_LONG).show();
	}
}
