package com.miritec.android.swrve;

/**
 * Numbers that Swrve campaigns can change, with their defaults.
 */
public enum SwrveKeys {
	NudgesBeginHour(8),
	NudgesEndHour(22);

	final int defaultValue;

	SwrveKeys(int defaultValue) {
		this.defaultValue = defaultValue;
	}
}
