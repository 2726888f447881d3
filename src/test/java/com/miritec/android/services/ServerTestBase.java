package com.miritec.android.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miritec.android.ServerCase;

import java.util.concurrent.Callable;

import org.junit.Before;

/** The stand-in server with Ann signed in, admin of her circle "Family". */
public abstract class ServerTestBase extends ServerCase {
	protected Application app;

	@Before
	public void useApp() {
		app = context;
	}

	/** The next service start the code asked for, of the given class. */
	protected Intent nextService(Class<?> service) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(service.getName())) return i;
		}
		throw new AssertionError("not started: " + service.getSimpleName());
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
