package com.miritec.android.ui.onboarding;

import java.util.TimerTask;

/**
 * Ends the wait for the texts' sent results: contacts still without one count as not sent.
 */
class SmsTimeoutTask extends TimerTask {

	private final OnboardingAddEmergencyContactsActivity activity;

	SmsTimeoutTask(OnboardingAddEmergencyContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.reportTimeout();
	}
}
