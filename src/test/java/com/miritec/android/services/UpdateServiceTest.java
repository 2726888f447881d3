/*
 * Checks that UpdateService, once bound and then fed the start intents the app queues, first loads
 * the circles and then, on a second start, the circle's places from the server.
 */
package com.miritec.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateServiceTest extends ServerTestBase {

	@Test
	public void boundServiceFetchesCirclesAndPlaces() throws Exception {
		server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
		final CircleManager circles = CircleManager.getInstance(app);
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		service.onBind(new Intent(app, UpdateService.class));
		// Each onStartCommand consumes one queued start intent; the start ids 1 and 2 keep the two
		// calls distinct.
		service.onStartCommand(nextService(UpdateService.class), 0, 1);
		// The load finishes asynchronously, so waitFor idles the main looper until the
		// circles-updated broadcast has gone out.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().endsWith(".CustomIntent.ACTION_CIRCLES_UPDATED")));
		assertNotNull(circles.getCircles().get(cid));

		service.onStartCommand(nextService(UpdateService.class), 0, 2);
		// hasPlacesData turns true only once the places fetched by the second start have arrived.
		waitFor(() -> circles.getCircles().get(cid).hasPlacesData());
		Circle circle = circles.getCircles().get(cid);
		assertEquals("Home", circle.getPlaces().iterator().next().name);
	}
}
