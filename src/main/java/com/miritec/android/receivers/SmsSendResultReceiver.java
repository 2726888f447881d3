package com.miritec.android.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.services.SmsRetryService;
import com.miritec.android.utils.Analytics;

/**
 * Gets the radio's result for an SMS that SmsSenderService sent, with the SMS's extras: a sent
 * SMS needs no more retry, a failed one is queued for retry.
 */
public class SmsSendResultReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int resultCode = getResultCode();
		Analytics.trackEvent("sms-send-result", "result", Integer.valueOf(resultCode));
		if (resultCode == Activity.RESULT_OK) {
			SmsRetryService.cancelPendingSingleSend(context, intent);
		} else {
			SmsRetryService.addRetrySms(context, intent);
		}
	}
}
