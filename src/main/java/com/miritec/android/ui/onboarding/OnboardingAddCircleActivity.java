/*
 * Hosts AddCircleFragment in an empty layout and picks its window animations and action bar from
 * two intent extras. The static starters build the intent with createIntent and then call
 * overrideTransition on the launching activity. The onboarding flag defaults to true when missing,
 * so only an explicit false gives the plain screen. In that mode the screen has an action bar
 * titled add_circle and opens with no animation, and in onboarding it has no action bar and uses
 * the bounce-in pair. The invitee flag is passed unchanged to the fragment.
 */
package com.miritec.android.ui.onboarding;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddCircleActivity extends NewBaseFragmentActivity {

	private static final String EXTRA_IS_ONBOARDING
			= "EXTRA_IS_ONBOARDING";
	private static final String EXTRA_FOR_INVITEE
			= "EXTRA_FOR_INVITEE";

	/**
	 * Non-onboarding launches add FLAG_ACTIVITY_NO_ANIMATION so the opening matches the (0, 0)
	 * transition chosen in overrideTransition.
	 */
	private static Intent createIntent(Activity activity, boolean isOnboarding, boolean forInvitee) {
		Intent intent = new Intent(activity, OnboardingAddCircleActivity.class);
		intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
		intent.putExtra(EXTRA_FOR_INVITEE, forInvitee);
		if (!isOnboarding) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		return intent;
	}

	/**
	 * Always non-onboarding and not for an invitee, and the intent goes to
	 * MainMapActivity.startWithTaskStack instead of being started here.
	 */
	public static void startFromMainMap(Activity activity) {
		MainMapActivity.startWithTaskStack(activity, createIntent(activity, false, false));
	}

	public static void start(Activity activity, boolean isOnboarding) {
		activity.startActivity(createIntent(activity, isOnboarding, false));
		overrideTransition(activity, isOnboarding);
	}

	public static void startForResult(Fragment fragment, int requestCode,
			boolean isOnboarding, boolean forInvitee) {
		fragment.startActivityForResult(createIntent(fragment.getActivity(),
				isOnboarding, forInvitee), requestCode);
		overrideTransition(fragment.getActivity(), isOnboarding);
	}

	/**
	 * overridePendingTransition affects the transition just requested, so this must run right
	 * after the start call on the same activity.
	 */
	private static void overrideTransition(Activity activity, boolean isOnboarding) {
		if (!isOnboarding) {
			activity.overridePendingTransition(0, 0);
		} else {
			activity.overridePendingTransition(R.anim.scale_bounce_in,
					R.anim.scale_in_just_50);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.empty_layout;
	}

	/**
	 * Ensure back calls don't re-animate what just happened
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// A missing extra counts as onboarding, so only an explicit false skips the slide-back
		// animation.
		if (!getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING, true)) {
			overridePendingTransition(0, 0);
		} else {
			overridePendingTransition(R.anim.slide_back_in_from_right,
					R.anim.slide_back_out_to_left);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING, true);
		if (!isOnboarding) {
			// For non-onboarding we show an actionbar
			getSupportActionBar().setTitle(getString(R.string.add_circle));
		} else {
			getSupportActionBar().hide();  // No actionbar for onboarding
		}

		// Adding only when hasFragment() is false keeps a recreated activity from getting a second
		// AddCircleFragment on top of a restored one.
		if (!hasFragment()) {
			boolean forInvitee = getIntent().getBooleanExtra(EXTRA_FOR_INVITEE, false);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flrootlayout, AddCircleFragment.newInstance(isOnboarding, forInvitee)).commit();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation reports RESULT_CANCELED, so a fragment that started this for a
				// result sees a cancel.
				setResult(RESULT_CANCELED);
				finish(); // Go to previous
				overridePendingTransition(0, 0);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

}
