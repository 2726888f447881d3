package com.miritec.android.session;

import android.content.Context;

import com.miritec.android.AppExecutors;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.User;

/**
 * The signed-in session: refresh loads the user again from the server, off the main thread.
 */
public class SessionManager {
	private final Context mContext;

	private SessionManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static SessionManager getInstance(Context context) {
		return new SessionManager(context);
	}

	public void refresh() {
		if (!User.isAuthenticated(mContext)) {
			return;
		}
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				UserManager.getInstance(mContext).refreshUser();
			}
		});
	}
}
