/*
 * A screen with no layout that opens the system share chooser with a plain-text message and then
 * finishes at once. Its static share method is also used by ShareToPremiumActivity with a
 * different text resource.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miritec.android.R;

/**
 * Recommends the app: opens the share chooser with the recommendation text, then closes.
 */
public class ShareRecommenderActivity extends Activity {

	public static void start(Context context) {
		Intent intent = new Intent(context, ShareRecommenderActivity.class);
		// Starting an activity from a context that is not an activity, such as a service or the
		// application, needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	static void share(Activity activity, int textId) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(textId));
		// The chooser lists the apps that accept plain text and is titled with share_title.
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share(this, R.string.share_recommend_text);
		finish();
	}
}
