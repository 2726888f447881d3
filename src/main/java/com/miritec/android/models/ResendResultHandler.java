/*
 * Handles failure messages posted by ResendInvitesTask on the Looper of the thread that created
 * it. With a receiver, it sends result code 2 and the message text in a bundle. Without one, it
 * shows the text as a long toast using the application context.
 */
package com.miritec.android.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.widget.Toast;

final class ResendResultHandler extends Handler {
	final Context context;
	final ResultReceiver resultReceiver;
	
	ResendResultHandler(final ResultReceiver rr, final Context applicationContext) {
		this.resultReceiver = rr;
		this.context = applicationContext;
	}

	@Override
	public void handleMessage(final Message msg) {
		super.handleMessage(msg);
		String text = (String) msg.obj;

		if (resultReceiver != null) {
			final Bundle data = new Bundle();
			data.putString(".CustomIntent.EXTRA_MESSAGE", text);
			// result code reported when resending failed
			resultReceiver.send(2, data);
		} else {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}
}
