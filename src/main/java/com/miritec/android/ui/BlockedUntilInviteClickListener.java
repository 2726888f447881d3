package com.miritec.android.ui;

import android.view.View;

import com.miritec.android.data.CircleManager;
import com.miritec.android.ui.onboarding.OnboardingAddFamilyActivity;

/**
 * The gate's button: opens adding family to the active circle, with the contacts already being
 * searched. A RESULT_OK from there lets the user through.
 */
class BlockedUntilInviteClickListener implements View.OnClickListener {
	private final BlockedUntilInviteActivity activity;

	BlockedUntilInviteClickListener(BlockedUntilInviteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String circleId = CircleManager.getInstance(activity).getActiveCircleId();
		activity.startActivityForResult(OnboardingAddFamilyActivity.createIntent(activity, circleId,
				false, true, activity.resultHolder, false), 0);
	}
}
