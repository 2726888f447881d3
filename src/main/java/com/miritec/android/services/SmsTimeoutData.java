package com.miritec.android.services;

import com.google.gson.Gson;

/**
 * One SMS waiting to be resent. Its key, address + message, identifies it in the retry queue and
 * is the category of its timeout alarm.
 */
public class SmsTimeoutData {
	public String inviteUserId;
	public String address;
	public String message;
	public String type;
	public int retryCount;

	public SmsTimeoutData(String inviteUserId, String address, String message, String type, int retryCount) {
		this.inviteUserId = inviteUserId;
		this.address = address;
		this.message = message;
		this.type = type;
		this.retryCount = retryCount;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	@Override
	public String toString() {
		return address + message;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SmsTimeoutData && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
