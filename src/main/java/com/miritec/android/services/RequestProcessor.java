package com.miritec.android.services;

import android.content.Context;
import android.os.Bundle;

import com.miritec.android.services.requestservice.ServiceRequest;

import java.io.IOException;

import org.json.JSONException;

/**
 * Does the work of one ServiceRequest on a TaskQueueService worker thread.
 */
public interface RequestProcessor {
	/**
	 * Runs the request and puts what the listeners need into result.
	 *
	 * @return the HTTP status of the reply; a non-2xx status is a connection error with that code
	 * @throws IOException on a connection error, JSONException on data that can't be read or built
	 */
	int process(Context context, ServiceRequest request, Bundle result) throws IOException, JSONException;
}
