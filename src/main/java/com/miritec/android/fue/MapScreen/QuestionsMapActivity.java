package com.miritec.android.fue.MapScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miritec.android.R;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;

/**
 * The first-user experience's questions: who to keep close (the family to invite) and where
 * (a place). Each answer opens its screen through the app's links; "later" opens the app.
 */
public class QuestionsMapActivity extends NewBaseFragmentActivity {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, QuestionsMapActivity.class));
	}

	@Override
	public int getLayout() {
		return R.layout.questions_map_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each listener holds the string resource of its link's action part; the scheme is shared
		// by both links.
		findViewById(R.id.question_family).setOnClickListener(new LinkListener(R.string.deeplink_invite));
		findViewById(R.id.question_place).setOnClickListener(new LinkListener(R.string.deeplink_add_place));
		findViewById(R.id.question_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnboardingIntroActivity.openApp(QuestionsMapActivity.this);
				// Only the "later" choice finishes this screen; opening a link leaves it on the
				// back stack.
				finish();
			}
		});
	}

	private class LinkListener implements View.OnClickListener {
		private final int mAction;

		LinkListener(int action) {
			mAction = action;
		}

		@Override
		public void onClick(View v) {
			// setPackage limits the view intent to this app's own activities.
			startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(getString(R.string.deeplink_scheme)
					+ "://" + getString(mAction))).setPackage(getPackageName()));
		}
	}
}
