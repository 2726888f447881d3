package com.miritec.android.models.gson;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.network.api.client.ApiClient;

import org.junit.Test;

public class FeaturesTest extends ServerCase {

    @Test
    public void featureFlagsAreFetchedAndAnotherCircleGivesTheUpdateFrequency() throws Exception {
        String work = server.addCircle("Work", uid);
        // Only Work sets the frequency, to 3, and the test expects 20 * 60 * 1000 ms, which is 20
        // minutes.
        server.setFeature("locationUpdateFrequency", work, 3); // none for the active circle
        server.setFeature("activityDetection", cid, 1);
        for (Circle circle : Circles.getAllFromApi(context)) {
            CircleManager.getInstance(context).addCircle(circle);
        }
        CircleManager.getInstance(context).switchToCircle(cid);

        Features features = Features.getInstance(context); // no flags kept yet: fetches them
        // The loop runs while get gives a value below 0, idling the main looper every 10 ms for up
        // to about five seconds.
        for (int i = 0; i < 500 && features.get("activityDetection", cid) < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(features.isActivityDetectionEnabled());
        assertEquals(20 * 60 * 1000, features.getLocationUpdateFreq());
    }

    @Test
    public void notificationsOfACircleAreRead() throws Exception {
        server.addNotification(cid, "fc", "Dinner at 7", uid);
        Notifications notifications = ApiClient.getInstance().fromJson(ApiClient.get(context,
                String.format(Notifications.BASE_URL, cid)).body.toString(), Notifications.class);
        // The notification added above must come back as TYPE_MESSAGE, with Ann's full name as the
        // relevant user.
        Notification card = notifications.getNotificationList().get(0);
        assertEquals(PushNotificationType.TYPE_MESSAGE, card.getNotificationType());
        assertEquals("Dinner at 7", card.extras.message);
        assertEquals("Ann Lee", card.relevantUserName);
    }

    @Test
    public void cachedFlagsOlderThanSixHoursAreFetchedAgainAfterARestart() throws Exception {
        server.setFeature("activityDetection", cid, 1);
        for (Circle circle : Circles.getAllFromApi(context)) {
            CircleManager.getInstance(context).addCircle(circle);
        }
        CircleManager.getInstance(context).switchToCircle(cid);
        // The flags are saved by hand: detection is 0 for the active circle, and pref_last_updated
        // is set seven hours back, past the six-hour mark.
        context.getSharedPreferences("com.miritec.android.FeaturesFlags", 0).edit()
                .putString("pref_feature_flags_json", "{\"activityDetection\":{\"" + cid + "\":0}}")
                .putLong("pref_last_updated", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
        Features features = Features.getInstance(context); // loads the kept flags, as after a restart
        assertFalse(features.isActivityDetectionEnabled());
        // After update(false) the fetched value of 1 must replace the kept 0, which the loop waits
        // for.
        features.update(false);
        for (int i = 0; i < 500 && !features.isActivityDetectionEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(features.isActivityDetectionEnabled());
    }
}
