/*
 * Hosts AddEmailFragment, passing on the circle id, the lists of user names and ids, and the
 * onboarding flag it received in the intent. The onboarding flag, which defaults to true when
 * missing, chooses between a titled action bar with no animations and a hidden action bar with
 * bounce-in and slide-back animations. Up navigation finishes with RESULT_CANCELED.
 */
package com.miritec.android.ui.onboarding;

import com.miritec.android.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.miritec.android.ui.base.NewBaseFragmentActivity;

import java.util.ArrayList;

/**
 * Activity to enter several emails.
 */
public class OnboardingAddEmailActivity extends NewBaseFragmentActivity {

	/**
	 * The name and id lists are stored as string-array-list extras and read back with
	 * getStringArrayListExtra. They are passed to the fragment as received, null included.
	 */
	public static void startForResult(Fragment fragment, int requestCode,
			String circleId, ArrayList<String> userNames, ArrayList<String> userIds,
			boolean isOnboarding) {
		Intent i = new Intent(fragment.getActivity(), OnboardingAddEmailActivity.class);
		i.putExtra("EXTRA_CIRCLE_ID", circleId);
		i.putExtra("EXTRA_USER_NAMES", userNames);
		i.putExtra("EXTRA_USER_IDS", userIds);
		i.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
		if (!isOnboarding) {
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		fragment.startActivityForResult(i, requestCode);
		// This must follow startActivityForResult on the same activity for the override to apply
		// to this launch.
		if (!isOnboarding) {
			fragment.getActivity().overridePendingTransition(0, 0);
		} else {
			fragment.getActivity().overridePendingTransition(R.anim.scale_bounce_in,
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
		// Keyed by the literal string used in startForResult, and it defaults to onboarding when
		// missing.
		if (!getIntent().getBooleanExtra("EXTRA_IS_ONBOARDING", true)) {
			overridePendingTransition(0, 0);
		} else {
			overridePendingTransition(R.anim.slide_back_in_from_right,
					R.anim.slide_back_out_to_left);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		boolean isOnboarding = intent.getBooleanExtra("EXTRA_IS_ONBOARDING", true);
		if (!isOnboarding) {
			// For non-onboarding we show an actionbar
			getSupportActionBar().setTitle(getString(R.string.enter_name_or_email));
		} else {
			getSupportActionBar().hide();  // No actionbar for onboarding
		}

		// The extras are read only on the first add. After recreation, the restored fragment keeps
		// its own arguments.
		if (!hasFragment()) {
			String circleId = intent.getStringExtra("EXTRA_CIRCLE_ID");
			ArrayList<String> userNames = intent.getStringArrayListExtra(
					"EXTRA_USER_NAMES");
			ArrayList<String> userIds = intent.getStringArrayListExtra(
					"EXTRA_USER_IDS");
			getSupportFragmentManager().beginTransaction()
					.add(R.id.flrootlayout,
							AddEmailFragment.newInstance(circleId, userNames, userIds, isOnboarding)).commit();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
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
