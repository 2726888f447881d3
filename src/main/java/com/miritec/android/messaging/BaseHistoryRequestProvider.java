package com.miritec.android.messaging;

/**
 * Location history requests waiting to go to the server: content://<pkg>.historyrequests/requests.
 */
public class BaseHistoryRequestProvider extends RequestsProvider {
	public BaseHistoryRequestProvider() {
		super("historyrequests");
	}
}
