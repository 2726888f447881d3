package com.miritec.android.services;

import com.miritec.android.services.requestservice.ServiceRequest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of a TaskQueueService. When a request's task ends, its tracking is dropped and its
 * wake lock released on the main thread.
 */
class RequestThreadPool extends ThreadPoolExecutor {
	private final TaskQueueService service;

	RequestThreadPool(TaskQueueService service, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.service = service;
	}

	@Override
	protected void afterExecute(final Runnable r, Throwable t) {
		super.afterExecute(r, t);
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				ServiceRequest request = service.runnableRequests.remove(r);
				if (request != null) {
					service.receiversByRequest.remove(request);
					service.requestFinished(request.getBooleanExtra("should_hold_wakelock"));
				}
			}
		});
	}
}
