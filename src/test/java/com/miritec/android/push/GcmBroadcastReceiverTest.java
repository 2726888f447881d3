package com.miritec.android.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.services.ServerTestBase;
import com.miritec.android.services.UpdateService;
import com.miritec.android.services.UserService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmBroadcastReceiverTest extends ServerTestBase {

	@Test
	public void registerDeviceAlarmRegistersPushToken() throws Exception {
		// The test waits until a service start is recorded, then runs UserService with that intent
		// by hand.
		app.sendBroadcast(new Intent(app, GcmBroadcastReceiver.class).setAction(app.getPackageName() + ".push.REGISTER_DEVICE"));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(UserService.class, nextService(UserService.class)).create().startCommand(0, 1);
		// Exactly one device must be on record for Ann.
		waitFor(() -> server.devices(uid).size() == 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The repeating alarm's interval must be 900000 ms, which is 15 minutes.
		assertEquals(900000L, shadowOf(alarms).getNextScheduledAlarm().interval);
	}

	@Test
	public void aListPushWhileSignedOutIsDropped() throws Exception {
		UserService.logout(app); // the device stays registered
		// The push type and circle id travel as extras, and the category is the app's package
		// name.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("com.miritec.push.TYPE", "plu").putExtra("com.miritec.push.CIRCLE_ID", cid));
		shadowOf(Looper.getMainLooper()).idle(); // no crash: nobody's lists to sync
	}

	@Test
	public void locatedPushReachesTheRunningLocate() throws Exception {
		String bob = server.addUser("Bob", "Lee", "bob@x.example", "secret");
		server.addMember(cid, bob, false);
		// Bob joins Ann's circle, and the circle is cached so the app knows him by id.
		CircleManager.getInstance(app).addCircle(Circles.getAllFromApi(app).get(cid));
		// A single service instance is kept and started twice, first with the request and then
		// with the push, so the second start finds the locate already running.
		InstantLocationService service = Robolectric.buildService(InstantLocationService.class).create().get();
		InstantLocationService.requestLocation(app, bob, cid);
		service.onStartCommand(nextService(InstantLocationService.class), 0, 1);
		// Play services delivers Bob's "located" push as his location reaches the server
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("com.miritec.push.TYPE", "lu").putExtra("com.miritec.push.USER_ID", bob).putExtra("com.miritec.push.CIRCLE_ID", cid));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent push = nextService(InstantLocationService.class);
		// Bob's location is set on the server before the push is handled, so the service reads the
		// new fix.
		server.setLocation(bob, 37.0, -122.0, 10f);
		service.onStartCommand(push, 0, 2);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The notification is found by a tag that ends in the circle id together with a fixed id,
		// and its text must name Bob.
		waitFor(() -> shadowOf(notifications).getNotification("com.miritec.ui.locatedprefix_" + cid, 90902) != null);
		assertEquals("Bob has been located", shadowOf(notifications).getNotification("com.miritec.ui.locatedprefix_" + cid, 90902)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Handling the located push must also start UpdateService with the action that fetches all
		// circles.
		assertEquals(app.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES", nextService(UpdateService.class).getAction());
	}
}
