package com.miritec.android.services;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.miritec.android.services.requestservice.ServiceRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Runs one request through its processor and answers every receiver attached to the request: the
 * status code on success, or -1 with taskservice.extra.error 1 (connection, with
 * taskservice.extra.conncode) or 2 (data).
 */
class ServiceRequestTask implements Runnable {
	private final TaskQueueService service;
	private final ServiceRequest request;
	private final RequestProcessor processor;

	ServiceRequestTask(TaskQueueService service, ServiceRequest request, RequestProcessor processor) {
		this.service = service;
		this.request = request;
		this.processor = processor;
	}

	@Override
	public void run() {
		final Bundle result = new Bundle();
		int code;
		try {
			int status = processor.process(service, request, result);
			if (status >= 200 && status < 300) {
				code = status;
			} else {
				code = -1;
				result.putInt("taskservice.extra.error", 1);
				result.putInt("taskservice.extra.conncode", status);
			}
		} catch (IOException e) {
			code = -1;
			result.putInt("taskservice.extra.error", 1);
			result.putInt("taskservice.extra.conncode", 0);
		} catch (JSONException e) {
			code = -1;
			result.putInt("taskservice.extra.error", 2);
		}
		result.putParcelable("taskservice.extra.request", request);
		final int resultCode = code;
		// The receiver lists belong to the main thread.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				List<ResultReceiver> receivers = service.receiversByRequest.get(request);
				if (receivers != null) {
					for (ResultReceiver receiver : new ArrayList<ResultReceiver>(receivers)) {
						receiver.send(resultCode, result);
					}
				}
			}
		});
	}
}
