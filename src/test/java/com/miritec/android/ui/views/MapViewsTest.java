package com.miritec.android.ui.views;

import static com.miritec.android.ui.views.AvatarsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.widget.FrameLayout;

import com.miritec.android.R;
import com.miritec.android.data.map.MapLocation;
import com.miritec.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewsTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop()
     * shuts down after it.
     */
    final StandInServer server = StandInServer.start(0);

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Wraps a Location with the given coordinates and an accuracy of 100 m in the MapLocation form
     * that both views take.
     */
    static MapLocation at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(100);
        return new MapLocation(l);
    }

    /**
     * Gives null until the view holds a BitmapDrawable, so await conditions can call it safely
     * before the image arrives.
     */
    static Bitmap image(StaticMapView map) {
        return map.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) map.getDrawable()).getBitmap() : null;
    }

    @Test
    public void staticMapLoadsItsImageWithThePin() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StaticMapView map = new StaticMapView(activity, Robolectric.buildAttributeSet().build());
        // Laying the view out at 200 by 100 in an activity gives it the size that the map request
        // is built from.
        activity.setContentView(map, new FrameLayout.LayoutParams(200, 100));
        map.setLocation(at(37.77, -122.42));
        await(() -> image(map) != null && image(map).getWidth() == 200);
        assertTrue(server.requests().toString().contains("GET /maps/api/staticmap"));
        // Coordinates are sent with six decimals, so 37.77 becomes 37.770000.
        assertEquals("37.770000,-122.420000", server.lastParams("GET /maps/api/staticmap").get("center"));
        // The pin is drawn at the centre of the map image.
        assertEquals(ctx.getResources().getColor(R.color.badge_background), image(map).getPixel(100, 50));

        // A new width alone asks for a map of the new size.
        map.setLayoutParams(new FrameLayout.LayoutParams(300, 100));
        // Passes only once a second image, 300 wide, has replaced the 200-wide one.
        await(() -> image(map) != null && image(map).getWidth() == 300);
    }

    @Test
    public void travelTimeShowsTheEta() throws Exception {
        TravelTimeTextView eta = new TravelTimeTextView(ctx, Robolectric.buildAttributeSet().addAttribute(R.attr.textFormat, "Drive: %s").build());
        eta.setLocations(at(37.77, -122.42), at(37.80, -122.27));
        await(() -> eta.getText().length() > 0);
        // The format's %s is replaced by the ETA text.
        assertEquals("Drive: 17 mins", eta.getText().toString());

        // Without a format the ETA shows alone.
        TravelTimeTextView plain = new TravelTimeTextView(ctx, Robolectric.buildAttributeSet().build());
        // Origin and destination are the same point here.
        plain.setLocations(at(37.77, -122.42), at(37.77, -122.42));
        await(() -> plain.getText().length() > 0);
        assertEquals("1 min", plain.getText().toString());
    }
}
