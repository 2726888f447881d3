/*
 * Background job scheduled by asyncResendPending that resends a circle's pending invites in one
 * batch request. Failures are only logged and passed to the silent exception reporter; no caller
 * is notified.
 */
package com.miritec.android.models;

import android.content.Context;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.Logger;

import java.util.List;

final class ResendPendingInvitesTask implements Runnable {
	final Circle circle;
	final List invites;
	final Context context;

	ResendPendingInvitesTask(final Context context, final Circle circle,
			final List invites) {
		this.context = context;
		this.circle = circle;
		this.invites = invites;
	}

	@Override
	public void run() {
		try {
			Invite.resend(context, circle.getId(), invites);
		} catch (ApiException e) {
			Logger.log("Invite",
					"error resending invite", e);
			Life360SilentException.report(e);
		}
	}
}
