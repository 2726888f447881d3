package com.miritec.android.places;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.R;
import com.miritec.android.ui.map.MapCase;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlacesTest extends MapCase {

    @Test
    public void geoMathOffsetsAPointByMetres() {
        LatLng p = GeoMath.offsetLatLng(new LatLng(60.0, 10.0), 1000, 1000);
        assertEquals(60.0 + 0.0090000, p.latitude, 1e-6);
        assertEquals(10.0 + 0.0180000, p.longitude, 1e-6);
    }

    @Test
    public void layoutAndViewIdsAreThePinnedResourceIds() throws Exception {
        for (Field f : LayoutIds.class.getFields()) {
            assertEquals(f.getName(), f.getInt(null), R.layout.class.getField(f.getName()).getInt(null));
        }
        for (Field f : ViewIds.class.getFields()) {
            assertEquals(f.getName(), f.getInt(null), R.id.class.getField(f.getName()).getInt(null));
        }
    }

    /** _id, arrives, leaves, dirty of the alert row; null without one. */
    private long[] alert(String member, String place) {
        try (Cursor c = context.getContentResolver().query(PlacesProvider.CONTENT_URI, new String[] {"_id", "arrives", "leaves", "dirty"},
                "circle_id = ? AND member_id = ? AND place_id = ?", new String[] {cid, member, place}, null)) {
            return c.moveToFirst() ? new long[] {c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)} : null;
        }
    }

    /** Starts the sync as the app does and runs it to its end. */
    private void sync() {
        PlacesSyncService.startSync(context, cid, false);
        Intent i = shadowOf(context).getNextStartedService();
        Robolectric.buildService(PlacesSyncService.class, i).create().get().onHandleIntent(i);
    }

    @Test
    public void placeAlertsSyncBothWays() throws Exception {
        sync();
        assertNotNull(alert(cy, school));
        assertEquals(0, alert(bob, home)[1]); // rows for Bob and Cy at Home and School, nothing set

        ContentValues v = new ContentValues();
        v.put("arrives", true);
        v.put("dirty", true);
        context.getContentResolver().update(PlacesProvider.CONTENT_URI, v, "_id = ?", new String[] {String.valueOf(alert(bob, home)[0])});
        sync();
        assertEquals(0, alert(bob, home)[3]);
        assertTrue(server.placeAlerts(cid, uid).getAsJsonObject(bob + "|" + home).get("arrives").getAsBoolean());
        assertEquals(1, alert(bob, home)[1]);
        assertEquals(0, alert(bob, home)[2]);
    }
}
