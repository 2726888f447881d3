/*
 * Builds an intent that opens CircleManageFragment inside MainFragmentActivity, with the circle id
 * placed in the fragment arguments. start uses it for the active circle.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.settings.CircleManageFragment;

/**
 * Opens the family of a circle: its members, to manage.
 */
public class FamilyIntents {

	public static Intent createIntent(Context context, String circleId) {
		Bundle args = new Bundle();
		args.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		return MainFragmentActivity.createIntent(context, CircleManageFragment.class, args);
	}

	/**
	 * The active circle's family; nothing without a circle.
	 */
	public static void start(Activity activity) {
		String circleId = CircleManager.getInstance(activity).getActiveCircleId();
		// With no active circle (a null or empty id), no screen opens and the call returns without
		// any message.
		if (!TextUtils.isEmpty(circleId)) {
			activity.startActivity(createIntent(activity, circleId));
		}
	}
}
