package com.miritec.android.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.services.ServerTestBase;
import com.miritec.android.services.UserService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmBroadcastReceiverTest extends ServerTestBase {

	@Test
	public void registerDeviceAlarmRegistersPushToken() throws Exception {
		app.sendBroadcast(new Intent(app, GcmBroadcastReceiver.class).setAction(app.getPackageName() + ".push.REGISTER_DEVICE"));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(UserService.class, nextService(UserService.class)).create().startCommand(0, 1);
		waitFor(() -> server.devices(uid).size() == 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(900000L, shadowOf(alarms).getNextScheduledAlarm().interval);
	}
}
