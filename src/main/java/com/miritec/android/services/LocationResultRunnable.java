package com.miritec.android.services;

/**
 * Reports the end of one locate request on the main thread: the user leaves the locating list and
 * the running notification, the result is broadcast and the located notification shown.
 */
class LocationResultRunnable implements Runnable {
	private final InstantLocationService service;
	private final String userId;
	private final String circleId;
	private final String groupId;
	private final boolean success;

	LocationResultRunnable(InstantLocationService service, String userId, String circleId, String groupId, boolean success) {
		this.service = service;
		this.userId = userId;
		this.circleId = circleId;
		this.groupId = groupId;
		this.success = success;
	}

	@Override
	public void run() {
		InstantLocationService.removeLocating(userId);
		service.removePendingNotification(userId);
		service.broadcastLocationUpdate(userId, success);
		service.showLocatedNotification(userId, circleId, !success, groupId);
	}
}
