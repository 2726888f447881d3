/*
 * Drives the SMS sender and retry services by hand to check what happens to a message the radio
 * fails to send. Either a later service-state broadcast resends it, or the timeout alarm hands it
 * to the server as a circle invite. Each step makes the app queue a service start. The tests take
 * that intent off the shadow queue with nextService and pass it straight to onHandleIntent, so
 * every service step runs on the test thread in a known order. sendAnswered bundles one send, the
 * radio's answer to it and the retry service's reaction.
 */
package com.miritec.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.receivers.PhoneStateReceiver;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

public class SmsTest extends ServerTestBase {

	private static final String PHONE = "+14155550100";
	/**
	 * Both services are built and created in smsDevice; after that, the tests reach them only by
	 * calling onHandleIntent with intents the app queued.
	 */
	private SmsSenderService sender;
	private SmsRetryService retry;

	@Before
	public void smsDevice() {
		// The phone's SMS service, which SmsManager.divideMessage asks (the host has none).
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default());
		// The permission and the telephony feature are set before the services are created, so
		// they already hold when each service's onCreate runs.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		sender = Robolectric.buildService(SmsSenderService.class).create().get();
		retry = Robolectric.buildService(SmsRetryService.class).create().get();
	}

	/** Sends one SMS and answers the radio's result for it. */
	private ShadowSmsManager.TextSmsParams sendAnswered(int radioResult) {
		// Consumes one queued SmsSenderService start. nextService also discards any other service
		// intents it passes over, and it throws if none of this class is queued.
		sender.onHandleIntent(nextService(SmsSenderService.class));
		// The shadow keeps the last text sent through the default SmsManager, including the sent
		// PendingIntent the code attached to it.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Replays that PendingIntent's saved intent as an ordered broadcast whose initial result
		// code is radioResult, so the receiver sees the outcome the test chose.
		app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, radioResult, null, null);
		// Idling delivers the broadcast, which must queue the SmsRetryService start consumed on
		// the next line.
		shadowOf(Looper.getMainLooper()).idle();
		retry.onHandleIntent(nextService(SmsRetryService.class));
		return sms;
	}

	/**
	 * The stored values are JSON-array strings. A missing key also reads as "[]", so an empty
	 * queue and one never written compare the same.
	 */
	private String prefs(String key) {
		return app.getSharedPreferences("SMS_RETRY_PREFERENCES", 0).getString(key, "[]");
	}

	@Test
	public void failedSmsIsRetriedAndClearedOnceSent() {
		SmsSenderService.startSendSms(app, "invites", "m1", PHONE, "Join us", 0);
		// RESULT_ERROR_NO_SERVICE makes the send fail, so the message text has to show up in the
		// retry queue.
		assertEquals(PHONE, sendAnswered(SmsManager.RESULT_ERROR_NO_SERVICE).getDestinationAddress());
		assertTrue(prefs("PREFS_SMS_RETRY_QUEUE").contains("Join us"));

		// A service-state change is what wakes the retry path. Its broadcast queues a retry start,
		// and that start in turn queues a new send.
		app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		retry.onHandleIntent(nextService(SmsRetryService.class));
		// This time the radio answers RESULT_OK. After that, the queue and the timeout list must
		// both be empty and the phone-state receiver disabled.
		assertEquals("Join us", sendAnswered(android.app.Activity.RESULT_OK).getText());
		assertEquals("[]", prefs("PREFS_SMS_RETRY_QUEUE"));
		assertEquals("[]", prefs("PREFS_SMS_TIMEOUT_STRINGS"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, PhoneStateReceiver.class)));
	}

	@Test
	public void unsentSmsGoesThroughServerAfterTimeout() throws Exception {
		server.addPendingInvite(cid, uid, "Bob", null, PHONE);
		CircleManager.getInstance(app).addCircle(Circles.getAllFromApi(app).get(cid));
		// Index 1 is the member the pending invite just added; its id becomes the message id, so
		// the timeout path can name it.
		String bob = server.members(cid).get(1).getAsJsonObject().get("id").getAsString();
		SmsSenderService.startSendSms(app, "invites", bob, PHONE, "Join us", 0);
		sendAnswered(SmsManager.RESULT_ERROR_NO_SERVICE);

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the timeout alarm that the failed send scheduled by broadcasting its
		// PendingIntent's saved intent directly, without moving the clock.
		app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		retry.onHandleIntent(nextService(SmsRetryService.class));
		// After the timeout the message leaves the retry queue, and a sender start is queued that
		// goes through the server instead of the radio.
		assertEquals("[]", prefs("PREFS_SMS_RETRY_QUEUE"));
		sender.onHandleIntent(nextService(SmsSenderService.class));
		// The server's request log must hold a POST to this circle's invites endpoint that names
		// the member.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /v3/circles/" + cid + "/invites") && r.contains(bob)));
	}
}
