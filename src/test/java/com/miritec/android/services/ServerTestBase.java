package com.miritec.android.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.miritec.android.data.CircleManager;
import com.miritec.server.StandInServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in server with Ann signed in, admin of her circle "Family". */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected StandInServer server;
	protected Application app;
	protected String uid, cid;

	@Before
	public void signIn() throws Exception {
		server = StandInServer.start(0);
		uid = server.addUser("Ann", "Lee", "ann@x.example", "secret");
		cid = server.addCircle("Family", uid);
		app = RuntimeEnvironment.getApplication();
		CircleManager.getInstance(app).clear();
		UserService.signIn(app, "ann@x.example", "secret");
	}

	@After
	public void stopServer() {
		server.stop();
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
