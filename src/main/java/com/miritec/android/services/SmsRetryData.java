package com.miritec.android.services;

import com.google.gson.Gson;

/**
 * A timeout alarm armed for a queued SMS, found by the SMS's key (address + message).
 */
public class SmsRetryData {
	public String key;
	public int type;

	public SmsRetryData(String key, int type) {
		this.key = key;
		this.type = type;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SmsRetryData && String.valueOf(key).equals(String.valueOf(((SmsRetryData) o).key));
	}

	@Override
	public int hashCode() {
		return String.valueOf(key).hashCode();
	}
}
