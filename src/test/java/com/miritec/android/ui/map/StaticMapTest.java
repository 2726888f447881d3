package com.miritec.android.ui.map;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.models.gson.Place;
import com.miritec.android.ui.map.base.BaseStaticMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StaticMapTest extends MapCase {
    /** Shows the circle's first place, as a screen of a place would. */
    public static class PlaceMapActivity extends BaseStaticMapActivity {
        MapView map;
        ProgressBar spinner;
        static final BitmapDescriptor PIN = BitmapDescriptorFactory.fromResource(2130838209);

        @Override
        protected MapView getMapView() {
            return map == null ? map = new MapView(this) : map;
        }

        @Override
        protected ProgressBar getMapSpinner() {
            return spinner == null ? spinner = new ProgressBar(this) : spinner;
        }

        @Override
        public void onResume() {
            super.onResume();
            Place place = com.miritec.android.data.CircleManager.getInstance(this).getActiveCircle().getPlaces().get(0);
            centerOnPoint(place.getPoint(), PIN);
        }
    }

    @Test
    public void staticMapActivityShowsThePlaceAfterEachResume() throws Exception {
        ActivityController<PlaceMapActivity> c = Robolectric.buildActivity(PlaceMapActivity.class).setup();
        final PlaceMapActivity a = c.get();
        waitFor(() -> a.map.getMap() != null && a.map.getMap().getMarkers().size() == 1);
        GoogleMap map = a.map.getMap();
        assertEquals(37.0, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertSame(PlaceMapActivity.PIN, map.getMarkers().get(0).getIcon());
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertEquals(View.GONE, a.spinner.getVisibility());

        c.pause().resume();
        waitFor(() -> a.map.getMap() != null && a.map.getMap() != map && a.map.getMap().getMarkers().size() == 1);
        assertTrue(map.getMarkers().isEmpty()); // the paused screen's map was let go
        assertSame(PlaceMapActivity.PIN, a.map.getMap().getMarkers().get(0).getIcon());
    }
}
