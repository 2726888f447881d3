package com.miritec.android.ui.messages;

import android.app.Activity;

/**
 * Opens the messages of the active circle.
 */
public class MessagesLauncher {
	public static void start(Activity activity) {
		MessageThreadActivity.start(activity);
	}
}
