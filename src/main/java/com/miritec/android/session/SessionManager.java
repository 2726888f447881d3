package com.miritec.android.session;

import android.content.Context;

import com.miritec.android.AppExecutors;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.User;

/**
 * The signed-in session: refresh loads the user again from the server, off the main thread.
 */
public class SessionManager {
	private static SessionManager sInstance;
	private final Context mContext;

	private SessionManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized SessionManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SessionManager(context);
		}
		return sInstance;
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
