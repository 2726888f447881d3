package com.miritec.android.ui.map;

import static org.junit.Assert.*;

import android.content.ContentUris;
import android.content.ContentValues;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.R;
import com.miritec.android.reminders.AccountUris;
import com.miritec.android.reminders.ReminderContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OverlaysTest extends MapCase {
    private FragmentActivity activity;
    private GoogleMap map;

    @Before
    public void map() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapView view = new MapView(activity);
        view.onCreate(null);
        map = view.getMap();
    }

    private Circle circleAt(double lat, double lng) {
        for (Circle c : map.getCircles()) {
            if (Math.abs(c.getCenter().latitude - lat) < 1e-6 && Math.abs(c.getCenter().longitude - lng) < 1e-6) return c;
        }
        return null;
    }

    @Test
    public void placesOverlayShowsEachPlaceWithItsRadiusAndName() throws Exception {
        PlacesOverlay overlay = new PlacesOverlay(activity, map);
        overlay.onResume();
        Marker school = markerAt(map.getMarkers(), 37.03, -122.01);
        assertNotNull(markerAt(map.getMarkers(), 37.0, -122.0));
        assertEquals(300, circleAt(37.03, -122.01).getRadius(), 0);
        assertEquals(150, circleAt(37.0, -122.0).getRadius(), 0);
        assertEquals("School", ((TextView) overlay.getInfoWindow(school).findViewById(2131689853)).getText().toString());
    }

    @Test
    public void remindersOverlayShowsLocationRemindersOfTheCircle() throws Exception {
        ContentValues account = new ContentValues();
        account.put("userId", uid);
        long accountId = ContentUris.parseId(context.getContentResolver().insert(AccountUris.CONTENT_URI, account));
        ContentValues r = new ContentValues();
        r.put("accountId", accountId);
        r.put("circleId", cid);
        r.put("title", "Buy milk");
        r.put("locationData", "{\"name\":\"Shop, Main St\",\"latitude\":37.04,\"longitude\":-122.05,\"radius\":200,\"alert\":\"leaving\"}");
        r.put("usersToRemind", "[\"" + bob + "\"]");
        context.getContentResolver().insert(ReminderContract.CONTENT_URI, r);
        r.put("title", "Done once");
        r.put("lastCompletedDateTime", 1);
        context.getContentResolver().insert(ReminderContract.CONTENT_URI, r);

        RemindersOverlay overlay = new RemindersOverlay(activity, map);
        overlay.onResume();
        waitFor(() -> !map.getMarkers().isEmpty());
        Marker pin = markerAt(map.getMarkers(), 37.04, -122.05);
        assertEquals(1, map.getMarkers().size());
        assertEquals(200, circleAt(37.04, -122.05).getRadius(), 0);
        android.view.View info = overlay.getInfoWindow(pin);
        assertEquals("Buy milk", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals("When leaving Shop", ((TextView) info.findViewById(R.id.info1)).getText().toString());
        assertEquals("Bob", ((TextView) info.findViewById(R.id.info2)).getText().toString());
    }
}
