/*
 * Hosts fragments for signed-in users and sends anyone not signed in to the onboarding intro. Each
 * launch or new intent is sorted into a start mode: intro, load the fragment class named in the
 * extras, or a normal start that refreshes features and the session and opens the map when no
 * fragment is showing. While resumed it registers a broadcast receiver that shows or hides the
 * network failure banner, and it starts one background task at a time to fetch new circle invites.
 * The fetched invites either open the invite screen or become notifications, depending on whether
 * the activity is still resumed.
 */
package com.miritec.android.ui.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.miritec.android.R;
import com.miritec.android.session.SessionManager;
import com.miritec.android.AppExecutors;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.managers.InviteManager;
import com.miritec.android.managers.NotificationHelper;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.models.gson.Features;
import com.miritec.android.models.gson.User;
import com.miritec.android.partner.PartnerHelper;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.account.InvitedToCircleActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;

public class MainFragmentActivity extends BaseLife360FragmentActivity {

	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	/**
	 * Reset to false on every onStop.
	 */
	public static volatile boolean sHasZoomedInFamily = false;

	public CircleManager mCirclesManager;

	public UserManager mUserManager;
	boolean mIsResumed = false;
	private View mNetworkFailBanner;

	ArrayList<PendingInvite> mNewInvites;

	private NewInvitesTask mNewInvitesTask;

	/**
	 * Matched by suffix in mUpdateListener, so any prefix before ".CustomIntent." is accepted.
	 */
	private String[] mUpdateArray = new String[] {
			".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
			".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
			".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED" };

	/**
	 * Registered in onResume and unregistered in onPause, so it only changes the banner while the
	 * activity is in the foreground.
	 */
	private final BroadcastReceiver mUpdateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")
					|| action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE")) {
				hideNetworkFailureBanner();
			} else if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")
					&& mCirclesManager.hasUpdateFailed()) {
				showNetworkFailureBanner();
			}
		}
	};

	private enum StartMode {
		NORMAL,
		START_INTRO,
		START_FRAGMENT;
	}

	/**
	 * Skips the check when a task is still pending or running, so at most one NewInvitesTask is
	 * active; a FINISHED task is replaced with a new one.
	 */
	@SuppressLint("NewApi")
	private void checkForNewInvites() {
		if (InviteManager.shouldCheckForInvites(this)
				&& (mNewInvitesTask == null || mNewInvitesTask.getStatus() == AsyncTask.Status.FINISHED)) {
			mNewInvitesTask = new NewInvitesTask(this);
			mNewInvitesTask.executeOnExecutor(AppExecutors.getExecutor());
		}
	}

	/**
	 * Returns START_FRAGMENT only for a signed-in user whose intent names a fragment class,
	 * START_INTRO for anyone not signed in, and NORMAL otherwise, including a null intent.
	 */
	private StartMode checkStartAuthorization(Intent intent) {
		StartMode startMode = StartMode.NORMAL;
		if (User.isAuthenticated(this)) {
			if (intent != null && intent.hasExtra("EXTRA_FRAGMENT_CLASS")) {
				startMode = StartMode.START_FRAGMENT;
			} else if (intent != null && intent.hasExtra("notification")) {
				getIntent().putExtra("notification",
						intent.getBundleExtra("notification"));
			}
		} else {
			startMode = StartMode.START_INTRO;
		}
		return startMode;
	}

	/**
	 * Builds the intent that checkStartAuthorization reads as START_FRAGMENT; the fragment class
	 * name is also the action, so intents for different fragments differ by action.
	 */
	public static Intent createIntent(Context context,
			Class<? extends Fragment> f, Bundle args) {
		final String fragmentClassName = f.getCanonicalName();
		final Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.setAction(fragmentClassName);
		intent.putExtra("EXTRA_FRAGMENT_CLASS",
				fragmentClassName);
		intent.putExtra("EXTRA_BUNDLE", args);
		return intent;
	}

	public static void start(Context context, Class<? extends Fragment> f,
			Bundle args) {
		context.startActivity(createIntent(context, f, args));
	}

	/**
	 * Uses the caller fragment's activity as the context, and the caller fragment is the one that
	 * receives the result.
	 */
	public static void startForResult(Fragment callerFragment,
			Class<? extends Fragment> f, Bundle args, int requestCode) {
		Intent intent = createIntent(callerFragment.getActivity(), f, args);
		callerFragment.startActivityForResult(intent, requestCode);
	}

	@Override
	public Life360Fragment getDefaultFragment() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_activity_main;
	}

	protected boolean hasFragment() {
		return getCurrentFragment() != null;
	}

	public void hideNetworkFailureBanner() {
		mNetworkFailBanner.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only these two request codes are passed on to the current fragment, which must be a
		// Life360Fragment; other codes stop at the superclass.
		if (requestCode == 5899865
				|| requestCode == 12) {
			final Life360Fragment fragment = (Life360Fragment) getCurrentFragment();
			if (fragment != null)
				fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageLoaderProvider.init(getApplicationContext());
		mCirclesManager = CircleManager.getInstance(this);
		mUserManager = UserManager.getInstance(this);

		mNetworkFailBanner = findViewById(R.id.network_failure_banner);

		// handle the intent
		final Intent intent = getIntent();

		switch (checkStartAuthorization(intent)) {
		case START_INTRO:
			// The intro is started and this activity finished so an unauthenticated user never
			// stays on it.
			OnboardingIntroActivity.start(this);
			finish();
			break;

		case START_FRAGMENT:
			loadFragment(intent);
			break;

		case NORMAL:
			Features.getInstance(this).update(false);
			SessionManager.getInstance(this).refresh();
			UserManager.setReferredResult(this, User.ReferredResult.LOGGED_IN);

			// The map and partner setup only happen when no fragment is already on screen.
			if (!hasFragment()) {
				MainMapActivity.start(this);
				PartnerHelper.init(this);
			}

			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Unlike onCreate, a NORMAL result here does nothing, so features and session are not
		// refreshed again.
		switch (checkStartAuthorization(intent)) {
		case START_INTRO:
			OnboardingIntroActivity.start(this);
			finish();
			break;

		case START_FRAGMENT:
			loadFragment(intent);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsResumed = false;

		DisplayUtils.unregisterReceiver(this, mUpdateListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// finish() does not return, so the rest of this method still runs on this call.
		if (!User.isAuthenticated(this)) {
			finish();
		}

		mIsResumed = true;
		// Sets the banner from the manager's current state, since failure broadcasts sent while
		// paused were not received.
		if (!mCirclesManager.hasUpdateFailed())
			hideNetworkFailureBanner();
		else
			showNetworkFailureBanner();

		DisplayUtils.registerReceiver(this, mUpdateListener, mUpdateArray);

		checkForNewInvites();
	}

	@Override
	public void onStop() {
		super.onStop();
		sHasZoomedInFamily = false;
	}

	public void showNetworkFailureBanner() {
		mNetworkFailBanner.setVisibility(View.VISIBLE);
	}

	private class NewInvitesTask extends DialogAsyncTask<Void, Void, Void> {

		private Context aContext;

		public NewInvitesTask(final MainFragmentActivity activity) {
			super(activity);
			aContext = activity.getApplicationContext();
		}

		@Override
		protected Void doInBackground(Void params[]) {
			mNewInvites = InviteManager.getNewInvites(MainFragmentActivity.this);
			return null;
		}

		/**
		 * With no invites nothing happens; while paused each invite becomes a notification; while
		 * resumed the invite screen opens with the whole list and the resend-invite notification
		 * is cancelled.
		 */
		@Override
		protected void onComplete(Void void1) {
			if (mNewInvites == null || mNewInvites.isEmpty()) {
				/* do nothing here */
			} else if (!mIsResumed) {
				for (PendingInvite invite : mNewInvites) {
					InviteManager.notifyInvite(aContext, invite.getId());
				}
			} else {
				InvitedToCircleActivity.start(MainFragmentActivity.this,
						mNewInvites, false);
				NotificationHelper
						.cancelNotification(MainFragmentActivity.this,
								"com.miritec.service.RESEND_INVITE.",
								1006);
			}
		}
	}
}
