package com.miritec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.services.SmsRetryService;

/**
 * Enabled by SmsRetryService while SMS wait to be resent: a change of the phone's service state
 * (e.g. back in coverage) resends them.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SmsRetryService.retryAllQueued(context);
	}
}
