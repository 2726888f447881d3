package com.miritec.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.utils.Analytics;

/**
 * Gets the delivery report of an SMS that SmsSenderService sent.
 */
public class SmsDeliveredResultReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Analytics.trackEvent(getResultCode() == Activity.RESULT_OK ? "sms-delivered" : "sms-not-delivered");
	}
}
