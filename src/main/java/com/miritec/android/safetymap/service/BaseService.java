package com.miritec.android.safetymap.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miritec.android.data.UserManager;
import com.miritec.android.location.LocationDispatch;

/**
 * The app's background service: while a user is signed in it hands the user's token to
 * LocationDispatch and starts background location, and it stays up (sticky).
 */
public class BaseService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String token = UserManager.getInstance(this).getAccessToken();
		if (token == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		sendBroadcast(new Intent(this, LocationDispatch.class).setAction(getPackageName() + ".location.CACHE_AUTH")
				.putExtra("extra-auth-token", token).putExtra("extra-token-type", "Bearer"));
		sendBroadcast(new Intent(this, LocationDispatch.class).setAction(getPackageName() + ".location.START_BACKGROUND"));
		return START_STICKY;
	}
}
