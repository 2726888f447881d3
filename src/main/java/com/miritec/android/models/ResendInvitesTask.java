/*
 * Background job scheduled by asyncResendInvites that runs the blocking batch resend. On success
 * it sends result code 1 to the receiver, if there is one. On ApiException it posts the localized
 * message to errorHandler, which runs on the thread that created it, and then logs and reports the
 * exception.
 */
package com.miritec.android.models;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.Logger;

import java.util.List;

final class ResendInvitesTask implements Runnable {
	final String circleId;
	final Context context;
	final Handler errorHandler;
	/**
	 * Raw List holding Invite objects; it is passed unchanged to the batch resend.
	 */
	final List invites;
	final ResultReceiver resultReceiver;

	ResendInvitesTask(final Context context, final String circleId,
			final List invites, final ResultReceiver rr,
			final Handler errorHandler) {
		this.context = context;
		this.circleId = circleId;
		this.invites = invites;
		this.resultReceiver = rr;
		this.errorHandler = errorHandler;
	}

	@Override
	public void run() {
		try {
			Invite.resend(context, circleId, invites);

			if (resultReceiver != null) {
				// result code reported when resending succeeded
				resultReceiver.send(1, null);
			}
		} catch (ApiException e) {
			// The receiver is not called here on failure; ResendResultHandler sends the failure
			// code from the handler's thread.
			final Message message = new Message();
			final String localizedMessage = e.getLocalizedMessage();

			message.obj = localizedMessage;
			errorHandler.sendMessage(message);
			Logger.log("Invite",
					"error resending invite", e);
			Life360SilentException.report(e);
		}
	}
}
