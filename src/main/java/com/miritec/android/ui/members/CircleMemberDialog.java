/*
 * Builds and shows an alert with the member's full name as the title, the email and optionally the
 * circle name as the message, and an OK button; the shown dialog is returned.
 */
package com.miritec.android.ui.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.User;

/**
 * A member's card: the name, the email and, when asked, the circle the member is seen in.
 */
public class CircleMemberDialog {

	public static Dialog show(Activity activity, Circle circle, User user, boolean showCircle) {
		// Empty parts are dropped. A user with only a last name gives " Lee", which the title
		// trims to "Lee".
		String name = (TextUtils.isEmpty(user.getFirstName()) ? "" : user.getFirstName())
				+ (TextUtils.isEmpty(user.getLastName()) ? "" : " " + user.getLastName());
		String message = TextUtils.isEmpty(user.getEmail()) ? "" : user.getEmail();
		// With no email, the message starts with a line break before the circle name.
		if (showCircle && circle != null) {
			message += "\n" + circle.getName();
		}
		return new AlertDialog.Builder(activity)
				.setTitle(name.trim())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
