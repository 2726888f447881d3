/*
 * Tests that a boot broadcast makes the nudge timer schedule a daily alarm at a chosen local hour,
 * and that running the service that alarm would start posts the one nudge that applies. Each test
 * first calls setUp to load the circles, move the member's creation time back and shift the
 * default time zone so the local clock reads a chosen hour. The @After method restores the zone
 * captured when the test instance was built. Notifications and server cards appear asynchronously,
 * so the checks poll through await, which advances the main looper between tries.
 */
package com.miritec.android.ui.nudges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.ui.places.PlaceEditor;
import com.miritec.utils360.NudgeService;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class NudgesTest extends ServerCase {
    /**
     * Captured when the instance is built, before setUp replaces the default, so restoreZone can
     * put back the JVM-wide zone for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Polls up to 300 times: each try advances the main looper clock by 50 ms and sleeps 10 ms so
     * other threads can run, about 15 s of looper time at most. If the condition still fails after
     * the last try, the final assertTrue fails the test.
     */
    public static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The circles loaded, the user joined two hours ago, and it is now hour h of the day here. */
    private void setUp(int hour) throws Exception {
        for (Circle circle : Circles.getAllFromApi(context)) {
            CircleManager.getInstance(context).addCircle(circle);
        }
        CircleManager.getInstance(context).switchToCircle(cid);
        // Moves the member's creation time back by 7200, which the method comment counts as two
        // hours.
        CircleManager.getInstance(context).getMe().createdAt -= 7200;
        // The offset is the wanted hour minus the current UTC hour, so local time reads the wanted
        // hour. For example, at 15:00 UTC, setUp(12) gives an offset of -3 h and the local hour is
        // 12; the offset ranges from -23 h to +23 h.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "here"));
    }

    /**
     * Simulates the boot broadcast to the timer receiver, then reads from the shadow alarm manager
     * the alarm it set.
     */
    private ShadowAlarmManager.ScheduledAlarm boot() {
        new NudgeTimer().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * Calendar.getInstance uses the default zone, so after setUp this reports the hour in the
     * shifted "here" zone.
     */
    private static int hourOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void timerSchedulesTheNudgeThatAppliesAndItsTapOpensItsScreen() throws Exception {
        // The added member means the circle is not solo, which rules out the invite nudge that the
        // last test expects.
        server.addMember(cid, server.addUser("Bob", "Ray", "bob@x.example", "pw"), false);
        setUp(12); // two members, no place: only the first-place nudge applies
        ShadowAlarmManager.ScheduledAlarm alarm = boot();
        // The trigger hour must be in [12, 14): no earlier than the current local hour and no more
        // than two hours after it.
        assertTrue(hourOf(alarm.triggerAtTime) >= 12 && hourOf(alarm.triggerAtTime) < 14);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Runs the service with the intent saved in the alarm's PendingIntent, as the alarm firing
        // would.
        Robolectric.buildIntentService(NudgeService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Add your first place", shadowOf(shown).getContentTitle().toString());
        assertEquals("Know when your circle gets home.", shadowOf(shown).getContentText().toString());
        assertEquals(PlaceEditor.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // ... and it is a card of the circle on the server
        await(() -> server.notifications(cid).toString().contains("\"deepLinkAction\":\"addplace\""));
        // The posted nudge adds one to the stored nudge count.
        assertEquals(1, NudgeService.getNudgeCount(context));
    }

    @Test
    public void outsideTheAllowedHoursTheAlarmWaitsForMorningAndNothingIsPosted() throws Exception {
        setUp(23);
        ShadowAlarmManager.ScheduledAlarm alarm = boot();
        // At 23:00 local time the alarm moves to 8:00. The next assertion checks that it lies in
        // the future, so it is the next morning rather than the 8:00 already past.
        assertEquals(8, hourOf(alarm.triggerAtTime));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        Robolectric.buildIntentService(NudgeService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        // The absence of a post can't be polled for, so the test waits a fixed 300 ms and drains
        // the looper before checking that the count is still 0.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NudgeService.getNudgeCount(context));
    }

    @Test
    public void aSoloCircleIsNudgedToInviteBeforeItIsNudgedToAddPlaces() throws Exception {
        // With no member added, the circle has only the user.
        setUp(12);
        Robolectric.buildIntentService(NudgeService.class, shadowOf(boot().operation).getSavedIntent()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Family", shadowOf(shown).getContentTitle().toString());
        assertEquals("Invite your family to your circle.", shadowOf(shown).getContentText().toString());
        // No notification with tag "FirstPlaceNudge" and id 0 was posted, so the invite nudge is
        // chosen in place of the place nudge.
        assertNull(shadowOf(nm).getNotification("FirstPlaceNudge", 0));
    }
}
