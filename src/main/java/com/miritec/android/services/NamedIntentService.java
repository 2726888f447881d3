package com.miritec.android.services;

import android.app.IntentService;

/**
 * IntentService whose single worker thread carries the given name. Intents are handled one at a
 * time and the service stops itself once the last one is done.
 */
public abstract class NamedIntentService extends IntentService {

	public NamedIntentService(String name) {
		super(name);
	}
}
