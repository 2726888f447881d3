/*
 * Runs three background services by hand against the test server from ServerTestBase. Each static
 * starter queues an intent, and nextService takes it. onHandleIntent is then called directly on a
 * built service, and the server's stored state is checked.
 */
package com.miritec.android.services;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circles;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BackgroundRequestsTest extends ServerTestBase {

	@Test
	public void locationSharingTurnsOffAndOn() throws Exception {
		CircleManager.getInstance(app).addCircle(Circles.getAllFromApi(app).get(cid));
		LocationSharingService service = Robolectric.buildService(LocationSharingService.class).create().get();
		LocationSharingService.setLocationSharing(app, false);
		// The queued intent carrying the off setting is handled; the server must then store
		// shareLocation 0.
		service.onHandleIntent(nextService(LocationSharingService.class));
		assertEquals(0, server.preferences(cid, uid).get("shareLocation").getAsInt());

		// A one-element array lets the anonymous receiver record the result code.
		final int[] result = new int[1];
		LocationSharingService.setCircleLocationSharing(app, CircleManager.getInstance(app).getActiveCircle(), true,
				new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						result[0] = resultCode;
					}
				});
		service.onHandleIntent(nextService(LocationSharingService.class));
		assertEquals(1, server.preferences(cid, uid).get("shareLocation").getAsInt());
		assertEquals(1, result[0]);
	}

	@Test
	public void panicSendsHelpAlert() {
		Robolectric.buildService(PanicService.class).create().get().onHandleIntent(PanicService.createPanicIntent(app, cid));
		assertEquals("pa", server.notifications(cid).get(0).getAsJsonObject().get("type").getAsString());
	}

	@Test
	public void issuesReportsLocationProviders() {
		IssuesService.startSendLocationProvidersStatus(app);
		Robolectric.buildService(IssuesService.class).create().get().onHandleIntent(nextService(IssuesService.class));
		// The location services status is expected on the server as the string "1".
		assertEquals("1", server.userIssues(uid).get("locationServices").getAsString());
	}
}
