package com.miritec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.utils360.DialogQueue;

/**
 * Prompts about the active circle: a circle with no one but the user asks for family to be
 * invited (through the app's invite link), at most once every three days per circle.
 */
public class CirclePrompts {
	private static final String PREFS = "circle_prompts";
	private static final long INTERVAL = 3 * 24 * 60 * 60 * 1000L;

	/**
	 * Null when no prompt is due at now.
	 */
	public static DialogQueue.Item create(final Activity activity, String circleId, final long now) {
		if (TextUtils.isEmpty(circleId)) {
			return null;
		}
		final Circle circle = CircleManager.getInstance(activity).getCircle(circleId);
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (circle == null || circle.getMemberCount() > 1 || now - prefs.getLong(circleId, 0) < INTERVAL) {
			return null;
		}
		return new DialogQueue.Item() {
			@Override
			public void show(DialogQueue queue) {
				prefs.edit().putLong(circle.getId(), now).apply();
				queue.show(new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.circle_prompt_invite_title, circle.getName()))
						.setMessage(R.string.circle_prompt_invite_message)
						.setNegativeButton(R.string.no_thanks, null)
						.setPositiveButton(R.string.circle_prompt_invite, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri link = Uri.parse(activity.getString(R.string.deeplink_scheme) + "://"
										+ activity.getString(R.string.deeplink_invite));
								activity.startActivity(new Intent(Intent.ACTION_VIEW, link).setPackage(activity.getPackageName()));
							}
						})
						.create());
			}
		};
	}
}
