package com.miritec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.miritec.android.services.IssuesService;

/**
 * Registered while the screens are bound to UpdateService: the state of the location providers
 * is sent to the server when registered and whenever it changes.
 */
public class AppStatusReceiver extends BroadcastReceiver {
	private static AppStatusReceiver receiver;

	public static synchronized void register(Context context) {
		if (receiver != null) return;
		receiver = new AppStatusReceiver();
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		IssuesService.startSendLocationProvidersStatus(context);
	}

	public static synchronized void unregister(Context context) {
		if (receiver == null) return;
		context.getApplicationContext().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		IssuesService.startSendLocationProvidersStatus(context);
	}
}
