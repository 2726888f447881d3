package com.miritec.android.services;

/**
 * Stops an idle TaskQueueService. stopSelf(int) does nothing if a later start arrived.
 */
class IdleStopTask implements Runnable {
	private final TaskQueueService service;

	IdleStopTask(TaskQueueService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.stopSelf(service.lastStartId);
	}
}
