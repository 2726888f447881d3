package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.os.Bundle;

import com.miritec.android.data.UserManager;
import com.miritec.android.safetymapd.service.Life360Service;
import com.miritec.android.services.ServerTestBase;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationDispatchTest extends ServerTestBase {

	@Test
	public void fusedLocationIsPutToServer() throws Exception {
		// The test creates and starts the service by hand, because Robolectric does not run
		// started services on its own.
		Robolectric.buildService(Life360Service.class).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(app, LocationDispatch.class).setAction(app.getPackageName() + ".location.START_ONE_UPDATE"));
		// The main looper is idled so that the broadcast, and the work it posts, run before any
		// fix is simulated.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();

		// This is a network-provider fix with its time set; its latitude, 37.5, is checked against
		// what the server stores.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(-122.25);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// nextService supplies the intent that was started for LocationRequestService, and
		// starting a hand-built service with that intent runs the upload.
		Robolectric.buildService(LocationRequestService.class, nextService(LocationRequestService.class)).create().startCommand(0, 1);
		// waitFor polls until the server's answer has been written to the location preferences.
		waitFor(() -> LocationStore.prefs(app).contains("put-response"));
		// With a tolerance of 1e-9, the latitude must reach the server unchanged.
		assertEquals(37.5, server.location(uid).get("latitude").getAsDouble(), 1e-9);
		assertNotNull(LocationDispatch.getStickyLocation(app));
	}

	@Test
	public void refusedPutReachesListenerAsConnectionErrorWithStatus() throws Exception {
		// With the user cleared, the server refuses the request with 401.
		UserManager.getInstance(app).clear();
		// A one-element array lets the anonymous listener write its result. 0 means no callback
		// yet, while -1 and -2 mark the finished and data-error callbacks, kept apart from any
		// HTTP status.
		final int[] error = new int[1];
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		LocationRequestService.enqueue(app, LocationRequestService.createRequest(fix, "test", null, "token")
				.setListener(new TaskQueueService.RequestListener() {
					public void onRequestFinished(ServiceRequest request, Bundle resultData) {
						error[0] = -1;
					}

					public void onRequestDataError(ServiceRequest request) {
						error[0] = -2;
					}

					public void onRequestConnectionError(ServiceRequest request, int connectionError) {
						error[0] = connectionError;
					}
				}));
		Robolectric.buildService(LocationRequestService.class, nextService(LocationRequestService.class)).create().startCommand(0, 1);
		// The test waits until any callback has set a value; that value must then be 401, not -1
		// or -2.
		waitFor(() -> error[0] != 0);
		assertEquals(401, error[0]);
	}
}
