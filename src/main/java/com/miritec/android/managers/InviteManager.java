/*
 * Finds the pending circle invites the server reports that this device has not shown yet, and
 * posts the notification that opens the invite screen. getNewInvites filters the server list
 * against the ids kept in the "invites" preferences; callers pass what they showed to markShown so
 * later fetches skip those invites. Ids are only ever added to that set, never removed.
 * getNewInvites blocks on the network, so it belongs off the main thread.
 */
package com.miritec.android.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.miritec.android.R;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.NotificationBoosterActivity;
import com.miritec.android.ui.account.InvitedToCircleActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's pending circle invites on the server that the invite screen has not shown yet.
 */
public class InviteManager {
	private static final String LOG_TAG = "InviteManager";
	private static final String PREFS = "invites";
	private static final String KEY_SHOWN = "shown_ids";
	private static final String CHANNEL_ID = "invites";

	/**
	 * Invites are looked for while signed in.
	 */
	public static boolean shouldCheckForInvites(Context context) {
		return User.isAuthenticated(context);
	}

	/**
	 * Blocking: the pending invites not yet shown, or an empty list when the server can't be
	 * reached.
	 */
	public static ArrayList<PendingInvite> getNewInvites(Context context) {
		// Stays empty when the fetch throws, so a failed call looks the same to callers as having
		// no new invites.
		ArrayList<PendingInvite> invites = new ArrayList<>();
		try {
			Set<String> shown = getShown(context);
			for (PendingInvite invite : PendingInvite.getInvitesFromApi(context)) {
				// For example, server invites a, b and c with a and c already shown leave only b
				// in the result.
				if (!shown.contains(invite.getId())) {
					invites.add(invite);
				}
			}
		} catch (ApiException e) {
			Logger.error(LOG_TAG, "Could not load pending invites", e);
		}
		return invites;
	}

	public static void markShown(Context context, ArrayList<PendingInvite> invites) {
		// getShown hands back a fresh copy because the set returned by SharedPreferences must not
		// be modified, and putStringSet with that same instance might not be seen as a change.
		Set<String> shown = getShown(context);
		for (PendingInvite invite : invites) {
			shown.add(invite.getId());
		}
		prefs(context).edit().putStringSet(KEY_SHOWN, shown).apply();
	}

	/**
	 * Posts the notification (tag "com.miritec.service.RESEND_INVITE.", id 1006) that opens the
	 * invite screen.
	 */
	public static void notifyInvite(Context context, String inviteId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; creating one that already exists is allowed, so each
		// call can simply create it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.invite_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The booster clears this notification (its tag and id) and opens the invites.
		PendingIntent contentIntent = NotificationBoosterActivity.createBoosterIntent(context, "com.miritec.service.RESEND_INVITE.", 1006,
				PendingIntent.getActivity(context, 1006, InvitedToCircleActivity.createIntent(context, null, true),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), null);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.invite_notification_title))
				.setContentText(context.getString(R.string.invite_notification_text))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Same tag and id as given to the booster, so a later invite replaces this notification
		// rather than adding another, and the booster can cancel exactly this one.
		manager.notify("com.miritec.service.RESEND_INVITE.", 1006, builder.build());
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static Set<String> getShown(Context context) {
		// The empty default covers the first run, before anything was marked shown.
		return new HashSet<>(prefs(context).getStringSet(KEY_SHOWN, new HashSet<String>()));
	}
}
