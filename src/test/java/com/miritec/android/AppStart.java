package com.miritec.android;

import android.app.Activity;

import com.miritec.android.services.UserService;
import com.miritec.android.ui.Screens;
import com.miritec.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stand-in server, launches the manifest's launcher
 * intent and prints the activity in front and the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            UserService.logout(RuntimeEnvironment.getApplication()); // a first start: nobody signed in
            Activity front = Screens.launch(Screens.launcher());
            System.out.println("In front: " + front.getClass().getName());
            System.out.println("Shows: " + Screens.texts(front));
        } finally {
            Screens.closeAll();
            server.stop();
        }
    }
}
