package com.miritec.android.ui.onboarding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands the contacts' text results to the activity on the main thread, once per contact. On the
 * time-out every contact still without a result is reported as not sent. Each send has its own
 * handler; what reaches an earlier send's handler is dropped.
 */
class EmergencyContactsHandler extends Handler {

	private static final int MSG_RESULT = 1;
	private static final int MSG_TIMEOUT = 2;

	private final OnboardingAddEmergencyContactsActivity activity;
	private final Set<String> reported = new HashSet<String>();

	EmergencyContactsHandler(Looper looper, OnboardingAddEmergencyContactsActivity activity) {
		super(looper);
		this.activity = activity;
	}

	void reportResult(String lookupKey, boolean sent) {
		obtainMessage(MSG_RESULT, sent ? 1 : 0, 0, lookupKey).sendToTarget();
	}

	void reportTimeout() {
		sendEmptyMessage(MSG_TIMEOUT);
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.isFinishing() || activity.handler != this) { // an earlier send's result or time-out
			return;
		}
		if (msg.what == MSG_RESULT) {
			report((String) msg.obj, msg.arg1 == 1);
		} else if (msg.what == MSG_TIMEOUT) {
			for (String lookupKey : new HashSet<String>(activity.selectedContacts.keySet())) {
				report(lookupKey, false);
			}
		}
	}

	private void report(String lookupKey, boolean sent) {
		if (reported.add(lookupKey)) {
			activity.onSmsResult(lookupKey, sent);
		}
	}
}
