/*
 * A screen with no layout that shares the premium text through ShareRecommenderActivity.share and
 * finishes right away.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miritec.android.R;

/**
 * Shares the premium offer: opens the share chooser with the premium text, then closes.
 */
public class ShareToPremiumActivity extends Activity {

	public static void start(Context context) {
		Intent intent = new Intent(context, ShareToPremiumActivity.class);
		// A context that is not an activity needs a new task to start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing right after the chooser starts leaves the chooser on top with nothing behind
		// it.
		ShareRecommenderActivity.share(this, R.string.share_premium_text);
		finish();
	}
}
