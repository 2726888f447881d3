/*
 * Runs the application under Robolectric and checks two things. Starting it must start
 * Life360Service, and the foreground and background broadcasts must follow whether any activity is
 * started, not each activity on its own.
 */
package com.miritec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.miritec.android.safetymapd.service.Life360Service;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppExecutorsTest {
    @Test
    public void startsBackgroundServiceAndReportsForegroundAndBackground() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has created the application before the test body runs, so this service start
        // comes from the application's start-up.
        assertEquals(Life360Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        second.stop();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Two activities start and stop, yet only two broadcasts are expected, so the second start
        // and the first stop must send nothing.
        assertEquals(2, sent.size());
        assertEquals(app.getPackageName() + ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND", sent.get(0).getAction());
        assertEquals(app.getPackageName() + ".Life360BaseApplication.ACTION_APP_TO_BACKGROUND", sent.get(1).getAction());
    }
}
