/*
 * Shared fixture and helpers for map tests. Before each test, loadCircle adds two members to the
 * fixture circle and gives the user and both members a location, one of them through the same form
 * request a phone sends. It then adds two places, fetches the circle and its places from the
 * server, and stores them through CircleManager. waitFor is the polling loop every test here
 * relies on: it advances the main looper and runs each service the app started, because
 * Robolectric only records service starts. tap, markerAt and at are small helpers for touching and
 * finding map points.
 */
package com.miritec.android.ui.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Places;
import com.miritec.android.network.api.client.ApiClient;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;

/** Ann's circle "Family" with Bob and Cy, their locations and two places, loaded on the device. */
public abstract class MapCase extends ServerCase {
    /**
     * Ids returned by the fixture server, assigned again in loadCircle before every test.
     */
    protected String bob, cy, home, school;

    @Before
    public void loadCircle() throws Exception {
        bob = server.addUser("Bob", "Lee", "bob@x.example", "secret");
        cy = server.addUser("Cy", "Lee", "cy@x.example", "secret");
        server.addMember(cid, bob, false);
        server.addMember(cid, cy, false);
        server.setLocation(uid, 37.0, -122.0, 10f);
        // This member's location goes through the location endpoint instead of setLocation, so the
        // address fields travel with it as URL-encoded form data, with '+' for each space.
        reportLocation(bob, "latitude=37.01&longitude=-122.02&accuracy=30&address1=1+Main+St&shortAddress=Main+St");
        server.setLocation(cy, 37.02, -121.99, 20f);
        // The radii 150 and 300 are what the overlay and static-map tests later assert as circle
        // radii.
        home = server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
        school = server.addPlace(cid, "School", 37.03, -122.01, 300, uid);
        Circle circle = Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json);
        // Places come from their own endpoint. The JSON is turned back into a string and parsed
        // into Places, then set on the circle before addCircle stores it.
        circle.setPlaces(ApiClient.getInstance().fromJson(
                ApiClient.get(context, String.format(Places.BASE_URL, cid)).json.toString(), Places.class));
        CircleManager.getInstance(context).addCircle(circle);
    }

    /** The member's phone puts its location (form fields) to the server. */
    protected void reportLocation(String member, String form) throws Exception {
        // Fails the test unless the server answers 200.
        assertTrue(send(member, "PUT", "/v3/locations", form) == 200);
    }

    /** Runs the main looper and the services the app starts until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds returns without
        // advancing anything. Each later round ends with a 20 ms sleep: a condition that first
        // holds after three rounds costs three 100 ms looper advances and three sleeps.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            // The deadline is wall-clock time, 10000 ms after the call, while the looper advance
            // is simulated time. The number of rounds therefore depends on how long each round
            // takes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Pops every recorded service start, creates the service from the class named in its
            // component, and delivers one start command with flags 0 and start id 1. Starts
            // recorded during these calls are popped in the same drain.
            for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                        .create().startCommand(0, 1);
            }
        }
    }

    /** A finger's tap on the map view where the marker stands. */
    protected static void tap(com.google.android.gms.maps.MapView view, Marker marker) {
        // Converts the marker's position to screen pixels through the map's current projection, so
        // the tap follows the camera.
        android.graphics.Point p = view.getMap().getProjection().toScreenLocation(marker.getPosition());
        // A down and an up at the same point, with event times 0 and then 10 ms and no meta state,
        // form a single tap.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /** The marker at the point, or null. */
    protected static Marker markerAt(List<Marker> markers, double lat, double lng) {
        for (Marker m : markers) {
            // Both axes must match within 1e-6 degrees. The first matching marker in list order is
            // returned.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) {
                return m;
            }
        }
        return null;
    }

    protected static LatLng at(double lat, double lng) {
        return new LatLng(lat, lng);
    }
}
