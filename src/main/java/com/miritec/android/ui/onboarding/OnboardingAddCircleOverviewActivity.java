/*
 * Hosts AddCircleOverviewFragment and chooses window animations from three intent extras:
 * onboarding, coming from the progress screen, and for an invitee. start() checks the
 * CircleManager circle count first. With two or more circles it opens OnboardingAddCircleActivity
 * in non-onboarding mode, and otherwise it opens this screen in non-onboarding mode. In
 * onboarding, the progress-screen flag swaps the two animation pairs: the pair used to open from
 * one origin is the pair used on back from the other. Action bar handling and the single fragment
 * add follow the onboarding flag as in the other onboarding hosts.
 */
package com.miritec.android.ui.onboarding;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.miritec.android.data.CircleManager;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddCircleOverviewActivity extends NewBaseFragmentActivity {

	private static final String EXTRA_IS_ONBOARDING
			= "EXTRA_IS_ONBOARDING";
	private static final String EXTRA_FROM_PROGRESS_SCREEN
			= "EXTRA_FROM_PROGRESS_SCREEN";
	private static final String EXTRA_FOR_INVITEE
			= "EXTRA_FOR_INVITEE";

	private static Intent createIntent(Context context,
			boolean isOnboarding, boolean fromProgressScreen, boolean forInvitee) {
		Intent intent = new Intent(context, OnboardingAddCircleOverviewActivity.class);
		intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
		intent.putExtra(EXTRA_FROM_PROGRESS_SCREEN, fromProgressScreen);
		intent.putExtra(EXTRA_FOR_INVITEE, forInvitee);
		if (!isOnboarding) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		return intent;
	}

	public static void start(Activity activity) {
		CircleManager circleManager = CircleManager.getInstance(activity);
		// Example: with circles A and B, size is 2 and the overview is skipped. With one circle
		// this screen opens.
		if (circleManager.getCircles().size() >= 2) {
			OnboardingAddCircleActivity.start(activity, false); // Non-Onboarding
		} else {
			activity.startActivity(createIntent(activity, false, false, false));
		}
	}

	/**
	 * The result goes to the activity itself, not to a fragment as in the sibling starters.
	 */
	public static void startForResult(Activity activity, int requestCode, boolean isOnboarding,
			boolean fromProgressScreen, boolean forInvitee) {
		activity.startActivityForResult(createIntent(activity,
				isOnboarding, fromProgressScreen, forInvitee), requestCode);
		overrideTransition(activity, isOnboarding, fromProgressScreen);
	}

	private static void overrideTransition(Activity activity,
			boolean isOnboarding, boolean fromProgressScreen) {
		// No animation outside onboarding. Within onboarding, a normal entry slides down from the
		// top and an entry from the progress screen uses the slide-scale pair.
		if (!isOnboarding) {
			activity.overridePendingTransition(0, 0);
		} else if (!fromProgressScreen) {
			activity.overridePendingTransition(R.anim.slide_down_in_from_top_onboarding,
					R.anim.slide_up_out_of_bottom_onboarding);
		} else {
			activity.overridePendingTransition(R.anim.slide_scale_in,
					R.anim.slide_down_out_of_bottom);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.empty_layout;
	}

	/**
	 * Ensure back calls don't re-animate what just happened.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back pairs are the reverse of overrideTransition. A normal entry leaves with
		// slide_scale_in/slide_down_out, and a progress-screen entry leaves with the
		// slide-from-top pair.
		if (!getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING, true)) {
			overridePendingTransition(0, 0);
		} else if (!getIntent().getBooleanExtra(EXTRA_FROM_PROGRESS_SCREEN, false)) {
			overridePendingTransition(R.anim.slide_scale_in,
					R.anim.slide_down_out_of_bottom);
		} else {
			overridePendingTransition(R.anim.slide_down_in_from_top_onboarding,
					R.anim.slide_up_out_of_bottom_onboarding);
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

		// Skipped when a fragment is already present, so a recreated activity does not add a
		// second overview fragment.
		if (!hasFragment()) {
			boolean forInvitee = getIntent().getBooleanExtra(EXTRA_FOR_INVITEE, false);
			AddCircleOverviewFragment fragment = AddCircleOverviewFragment
					.newInstance(isOnboarding, forInvitee);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flrootlayout, fragment).commit();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// No setResult here, so a caller of startForResult gets the platform default
				// RESULT_CANCELED.
				finish();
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
