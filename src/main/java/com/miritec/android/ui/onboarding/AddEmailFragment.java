/*
 * Builds a form of name and email rows and sends circle invites from it. onCreateView makes one
 * row per passed name, prefilled and tagged with the matching user id, or three blank rows when no
 * names are passed. send reads every row, checks the addresses and hands the list to
 * SendInvitesTask. That task resends the invite for tagged rows and adds new members for the
 * others. On success the activity finishes with RESULT_OK; on failure AddCircleFragment.showError
 * reports the error.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.models.Invite;
import com.miritec.android.ui.DialogAsyncTask;

import java.util.ArrayList;

/**
 * Rows of name and email address. A row given a user id (an invited member) sends that member's
 * invite again to the address; a blank row invites a new member by email. Finishes with RESULT_OK
 * once the invites are sent.
 */
public class AddEmailFragment extends Fragment {

	private static final String ARG_CIRCLE_ID = "ARG_CIRCLE_ID";
	private static final String ARG_USER_NAMES = "ARG_USER_NAMES";
	private static final String ARG_USER_IDS = "ARG_USER_IDS";
	private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
	private static final int BLANK_ROWS = 3;

	private LinearLayout rows;

	public static AddEmailFragment newInstance(String circleId, ArrayList<String> userNames,
			ArrayList<String> userIds, boolean isOnboarding) {
		AddEmailFragment fragment = new AddEmailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CIRCLE_ID, circleId);
		args.putStringArrayList(ARG_USER_NAMES, userNames);
		args.putStringArrayList(ARG_USER_IDS, userIds);
		args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboarding_add_email, container, false);
		// Outside onboarding the action bar shows this title.
		view.findViewById(R.id.add_email_header).setVisibility(
				getArguments().getBoolean(ARG_IS_ONBOARDING) ? View.VISIBLE : View.GONE);
		rows = (LinearLayout) view.findViewById(R.id.add_email_rows);
		ArrayList<String> names = getArguments().getStringArrayList(ARG_USER_NAMES);
		ArrayList<String> ids = getArguments().getStringArrayList(ARG_USER_IDS);
		// When names are given, ids must have at least as many entries, because each row reads
		// ids.get(i). Two names give two rows and no blank ones.
		int count = names == null ? BLANK_ROWS : names.size();
		for (int i = 0; i < count; i++) {
			View row = inflater.inflate(R.layout.onboarding_add_email_row, rows, false);
			if (names != null) {
				((EditText) row.findViewById(R.id.add_email_name)).setText(names.get(i));
				// The tag carries the user id to send(); every blank row is left with a null tag.
				row.setTag(ids == null ? null : ids.get(i));
			}
			rows.addView(row);
		}
		view.findViewById(R.id.add_email_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return view;
	}

	/**
	 * Refuses a wrong address, and a form without any address; otherwise sends the invites.
	 */
	private void send() {
		ArrayList<String[]> invites = new ArrayList<String[]>();
		// Rows are read in order, so the first bad address stops the whole send.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			String name = text(row, R.id.add_email_name);
			String email = text(row, R.id.add_email_address);
			// A row without an address is skipped, whatever its name field holds.
			if (TextUtils.isEmpty(email)) {
				continue;
			}
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				// One invalid address aborts with a toast that names it; nothing is sent, not even
				// the valid rows before it.
				Toast.makeText(getActivity(), getString(R.string.add_email_invalid, email), Toast.LENGTH_LONG).show();
				return;
			}
			// Each invite is a user id or null, then a name, then an email. A blank name falls
			// back to the email, so a row with only an address sends that address as both name and
			// email.
			invites.add(new String[] {(String) row.getTag(), TextUtils.isEmpty(name) ? email : name, email});
		}
		// When every address is empty the list is empty, and the user is asked for an address
		// instead of the task starting.
		if (invites.isEmpty()) {
			Toast.makeText(getActivity(), R.string.add_email_missing, Toast.LENGTH_LONG).show();
			return;
		}
		new SendInvitesTask(invites).execute();
	}

	private static String text(View row, int id) {
		return ((EditText) row.findViewById(id)).getText().toString().trim();
	}

	private class SendInvitesTask extends DialogAsyncTask<Void, Void, Exception> {
		private final ArrayList<String[]> invites;

		SendInvitesTask(ArrayList<String[]> invites) {
			super(getActivity(), R.string.please_wait);
			this.invites = invites;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			String circleId = getArguments().getString(ARG_CIRCLE_ID);
			try {
				for (String[] invite : invites) {
					// A tagged row resends that member's invite; an untagged one adds a new member
					// by email.
					if (invite[0] != null) {
						Invite.resend(getActivity(), circleId, invite[0], invite[1], invite[2], 0, null, null);
					} else {
						Invite.sendAddMember(getActivity(), circleId, invite[1], invite[2], 0, null, null);
					}
				}
				return null;
			} catch (Exception e) {
				// The first failing invite stops the loop; invites already sent stay sent, and the
				// error is reported.
				return e;
			}
		}

		@Override
		protected void onComplete(Exception error) {
			Activity activity = getActivity();
			// A detached fragment has no activity, so there is nothing to show or finish.
			if (activity == null) {
				return;
			}
			if (error != null) {
				AddCircleFragment.showError(activity, error);
				return;
			}
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}
}
