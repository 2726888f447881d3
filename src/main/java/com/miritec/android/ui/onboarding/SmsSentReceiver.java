package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Counts the sent results of one contact's texts (one per phone number) and reports the contact
 * as sent when any of them went out, once all have come in. Results of other contacts' texts are
 * left alone.
 */
class SmsSentReceiver extends BroadcastReceiver {

	static final String EXTRA_LOOKUP_KEY = "EXTRA_LOOKUP_KEY";

	private final int expected;
	private final EmergencyContactsHandler handler;
	private final String lookupKey;
	private int received;
	private boolean sent;

	SmsSentReceiver(int expected, EmergencyContactsHandler handler, String lookupKey) {
		this.expected = expected;
		this.handler = handler;
		this.lookupKey = lookupKey;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!lookupKey.equals(intent.getStringExtra(EXTRA_LOOKUP_KEY))) {
			return;
		}
		received++;
		sent |= getResultCode() == Activity.RESULT_OK;
		if (received == expected) {
			handler.reportResult(lookupKey, sent);
		}
	}
}
