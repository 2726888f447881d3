package com.miritec.android.ui.onboarding;

/**
 * The invite of one emergency contact: its code, whether its text went out, and the receiver
 * waiting for the text's sent result.
 */
class ContactSmsState {
	String code;
	boolean sent;
	SmsSentReceiver receiver;
}
