package com.miritec.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miritec.android.safetymapd.Life360Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start command (README): boots the app on its host as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        assertTrue(app instanceof Life360Application);
    }
}
