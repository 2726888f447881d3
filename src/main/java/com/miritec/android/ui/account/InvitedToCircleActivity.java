/*
 * Walks through a list of pending invites, always answering the one at index 0. The list comes
 * from the starting intent or, when that is absent, from InviteManager on a background executor,
 * and the buttons do nothing until it arrives. Each answer runs as an AnswerTask. On success the
 * first invite is removed, and showNext shows the next invite or closes the screen once the list
 * is empty. A failed answer leaves the invite in place so it can be retried.
 */
package com.miritec.android.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.managers.InviteManager;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.utils.ApiException;

import java.util.ArrayList;

/**
 * Shows the user's pending circle invites one at a time to accept or decline. Started without
 * invites, it loads the new ones from the server. When done it closes, opening the map first if
 * asked to.
 */
public class InvitedToCircleActivity extends NewBaseFragmentActivity {
	private static final String EXTRA_INVITES = "EXTRA_INVITES";
	private static final String EXTRA_OPEN_MAP = "EXTRA_OPEN_MAP";
	private ArrayList<PendingInvite> mInvites;
	private TextView mMessage;

	public static Intent createIntent(Context context, ArrayList<PendingInvite> invites, boolean openMapWhenDone) {
		Intent intent = new Intent(context, InvitedToCircleActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_INVITES, invites);
		intent.putExtra(EXTRA_OPEN_MAP, openMapWhenDone);
		return intent;
	}

	public static void start(Activity activity, ArrayList<PendingInvite> invites, boolean openMapWhenDone) {
		activity.startActivity(createIntent(activity, invites, openMapWhenDone));
	}

	@Override
	public int getLayout() {
		return R.layout.invited_to_circle_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.invited_title);
		mMessage = (TextView) findViewById(R.id.invite_message);
		findViewById(R.id.invite_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mInvites stays null until the list is loaded, so a tap before then is ignored.
				if (mInvites == null) {
					return;
				}
				new AnswerTask(true).executeOnExecutor(AppExecutors.getExecutor());
			}
		});
		findViewById(R.id.invite_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInvites == null) {
					return;
				}
				new AnswerTask(false).executeOnExecutor(AppExecutors.getExecutor());
			}
		});
		// This read comes after the listeners are set. A null here, from an intent without the
		// extra, starts loading the invites from the server.
		mInvites = getIntent().getParcelableArrayListExtra(EXTRA_INVITES);
		if (mInvites == null) {
			new AsyncTask<Void, Void, ArrayList<PendingInvite>>() {
				@Override
				protected ArrayList<PendingInvite> doInBackground(Void... params) {
					return InviteManager.getNewInvites(InvitedToCircleActivity.this);
				}

				@Override
				protected void onPostExecute(ArrayList<PendingInvite> invites) {
					// The list is set on the main thread, which is also where the button handlers
					// read it.
					mInvites = invites;
					showNext();
				}
			}.executeOnExecutor(AppExecutors.getExecutor());
		} else {
			showNext();
		}
	}

	private void showNext() {
		// An empty list ends the screen, whether it was loaded empty or emptied by answers. With
		// EXTRA_OPEN_MAP set, the map opens first.
		if (mInvites.isEmpty()) {
			if (getIntent().getBooleanExtra(EXTRA_OPEN_MAP, false)) {
				MainMapActivity.start(this);
			}
			finish();
			return;
		}
		// The whole remaining list is marked as shown each time, not just the invite being
		// displayed.
		InviteManager.markShown(this, mInvites);
		PendingInvite invite = mInvites.get(0);
		// A missing circle gives an empty name instead of failing the message format.
		String circleName = invite.getCircle() != null ? invite.getCircle().getName() : "";
		// The string takes three arguments in this order: the inviter's first name, the inviter's
		// last name and the circle name.
		mMessage.setText(getString(R.string.invited_message, invite.getInvitedByFirstName(),
				invite.getInvitedByLastName(), circleName));
	}

	/**
	 * Accepts or declines the first invite on the server; an accepted circle is loaded.
	 */
	private class AnswerTask extends DialogAsyncTask<Void, Void, ApiException> {
		private final boolean mAccept;

		AnswerTask(boolean accept) {
			// The dialog text follows the action: the joining text for accept and the declining
			// text for decline.
			super(InvitedToCircleActivity.this, getString(accept ? R.string.invite_joining : R.string.invite_declining));
			mAccept = accept;
		}

		@Override
		protected ApiException doInBackground(Void... params) {
			try {
				if (mAccept) {
					mInvites.get(0).accept(InvitedToCircleActivity.this);
					// After an accept, circles are fetched in the same background run, before
					// onComplete moves on to the next invite.
					OnboardingIntroActivity.fetchCircles(InvitedToCircleActivity.this);
				} else {
					mInvites.get(0).decline(InvitedToCircleActivity.this);
				}
				return null;
			} catch (ApiException e) {
				// Only ApiException is caught, and it is returned as the result for onComplete.
				return e;
			}
		}

		@Override
		protected void onComplete(ApiException error) {
			if (error != null) {
				// On error the same invite stays first, so another tap retries it.
				Toast.makeText(InvitedToCircleActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			// Removing index 0 advances the walk, and showNext then displays the next invite or
			// ends the screen.
			mInvites.remove(0);
			showNext();
		}
	}
}
