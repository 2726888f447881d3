package com.miritec.android.services;

import android.os.Binder;

/**
 * Binder handed to the screens that bind UpdateService.
 */
public class UpdateServiceBinder extends Binder {
	private final UpdateService service;

	UpdateServiceBinder(UpdateService service) {
		this.service = service;
	}

	public UpdateService getService() {
		return service;
	}
}
