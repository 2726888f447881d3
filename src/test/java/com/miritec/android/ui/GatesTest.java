/*
 * Covers three small activities. The first is the gate that holds until the add-family screen
 * returns RESULT_OK. The second is the booster a notification's PendingIntent opens: it cancels
 * that notification, logs an analytics event and forwards to the PendingIntent it wraps. The third
 * is the request alert overlay: after a wait, it starts an InstantLocationService request for the
 * member, unless its dim area is tapped first.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The blocked-until-invite gate, the notification booster relay and the request-alert overlay. */
public class GatesTest extends ScreensCase {

	@Test
	public void blockedUntilInviteLetsThroughOnlyWithAResult() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
		Activity gate = Screens.start(new Intent(app, BlockedUntilInviteActivity.class));
		assertFalse(((android.support.v7.app.AppCompatActivity) gate).getSupportActionBar().isShowing());
		assertTrue(Screens.texts(gate).startsWith("Add your family | Your circle is empty."));
		// Back is swallowed, so the gate stays open.
		gate.onBackPressed();
		assertFalse(gate.isFinishing());

		gate.findViewById(R.id.button).performClick();
		Intent addFamily = shadowOf(app).getNextStartedActivity();
		assertEquals("com.miritec.android.ui.onboarding.OnboardingAddFamilyActivity", addFamily.getComponent().getClassName());
		// Only a RESULT_OK answer from the add-family screen releases the gate; it then finishes
		// and opens the map.
		shadowOf(gate).receiveResult(addFamily, Activity.RESULT_OK, null);
		assertTrue(gate.isFinishing());
		assertEquals(MainMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void boosterClearsTheNotificationLogsAndStartsItsTarget() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag and id here match the ones given to the booster, so the same pair can check that
		// it was cancelled.
		manager.notify("note1", 7, new Notification());
		Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("miritec://help"));
		PendingIntent booster = NotificationBoosterActivity.createBoosterIntent(app, "note1", 7,
				PendingIntent.getActivity(app, 0, target, PendingIntent.FLAG_IMMUTABLE), "push-open");

		// Starting the booster's saved intent directly plays the notification tap.
		Activity relay = Screens.start(shadowOf(booster).getSavedIntent());
		assertTrue(relay.isFinishing());
		assertNull(shadowOf(manager).getNotification("note1", 7));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("push-open")));
		// The forwarded activity carries the help link's data, so the wrapped PendingIntent was
		// the one sent.
		assertEquals(target.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void requestAlertAsksForACheckInUnlessTappedAway() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
		Circle circle = CircleManager.getInstance(app).getCircle(cid);
		FamilyMember ann = circle.getFamilyMembers().get(0);

		Activity tapped = Screens.start(RequestUserAlert.createIntent(app, circle, ann));
		// A tap on the dim background closes the overlay at once.
		tapped.findViewById(R.id.alert_dim).performClick();
		assertTrue(tapped.isFinishing());

		Activity waited = Screens.start(RequestUserAlert.createIntent(app, circle, ann));
		// Moving the main looper on by 5 seconds lets the overlay's delayed step run.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(waited.isFinishing());
		Intent request = nextService(InstantLocationService.class);
		assertEquals(ann.getId(), request.getStringExtra("com.miritec.android.services.EXTRA_MEMBER_ID"));
		// No further service start follows. Since nextService would have met any start the tapped
		// overlay queued, only the waited overlay requested a check-in.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
