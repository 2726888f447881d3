/*
 * Tests locating Bob on demand. requestLocation queues a start, which is run by hand through
 * onStartCommand, and any push intents are fed in after it. The test then waits for the "updated"
 * broadcast. locate checks that the broadcast names Bob and that he is no longer being located,
 * then returns the success flag and the notification text for tests to join and compare. One
 * service instance per test, built in addBob, serves every locate in that test.
 */
package com.miritec.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circles;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InstantLocationServiceTest extends ServerTestBase {
	private String bob;
	private InstantLocationService service;

	@Before
	public void addBob() throws Exception {
		bob = server.addUser("Bob", "Lee", "bob@x.example", "secret");
		server.addMember(cid, bob, false);
		// Bob is added before the circle is fetched, so the stored circle includes him.
		CircleManager.getInstance(app).addCircle(Circles.getAllFromApi(app).get(cid));
		service = Robolectric.buildService(InstantLocationService.class).create().get();
	}

	/** Starts a locate as MainMapFragment does; its result broadcast and notification text. */
	private String[] locate(Intent... pushes) throws Exception {
		// Earlier broadcasts are cleared so findFirst below picks this locate's result, not one
		// from a previous locate in the same test.
		shadowOf(app).clearBroadcastIntents();
		InstantLocationService.requestLocation(app, bob, cid);
		// The start runs with start id 1, and pushes that follow use start id 2.
		service.onStartCommand(nextService(InstantLocationService.class), 0, 1);
		for (Intent push : pushes) service.onStartCommand(push, 0, 2);
		String action = app.getPackageName() + ".instantlocationservice.updated";
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(action)));
		Intent result = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals(action)).findFirst().get();
		assertEquals(bob, result.getStringExtra(".instantlocationservice.updated.userId"));
		assertFalse(InstantLocationService.isLocating(bob));
		// The notification is looked up by a tag built from the circle id and the id 90902.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification("com.miritec.ui.locatedprefix_" + cid, 90902);
		return new String[] {"" + result.getBooleanExtra(".instantlocationservice.updated.didsucceed", false),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()};
	}

	@Test
	public void locatesMemberAndShowsResult() throws Exception {
		server.setLocation(bob, 37.0, -122.0, 10f);
		assertEquals("true,Bob has been located", String.join(",", locate()));
		// A successful locate is also expected to queue an UpdateService start with the
		// get-all-circles action.
		assertEquals(app.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES",
				nextService(UpdateService.class).getAction());
	}

	@Test
	public void failedLocateEndsPolling() throws Exception {
		server.setShareLocation(cid, bob, false); // the server answers E
		assertEquals("false,Bob could not be located", String.join(",", locate()));
		server.setShareLocation(cid, bob, true); // no location yet: P, until the push says it failed
		InstantLocationService.sendLocationPushUpdate(app, bob, true);
		// sendLocationPushUpdate only queues a service intent; it is taken out here and passed to
		// locate, which delivers it after the start.
		Intent push = nextService(InstantLocationService.class);
		assertEquals("false,Bob could not be located", String.join(",", locate(push)));
	}

	@Test
	public void locateWithoutCircleOfAMemberInNoCircleEnds() throws Exception {
		shadowOf(app).clearBroadcastIntents();
		InstantLocationService.requestLocation(app, "nobody", null);
		service.onStartCommand(nextService(InstantLocationService.class), 0, 1);
		String action = app.getPackageName() + ".instantlocationservice.updated";
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(action)));
		assertFalse(InstantLocationService.isLocating("nobody"));
	}
}
