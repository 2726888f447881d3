// Part of the Google Play services maps stand-in, not a class of the real library: the link
// between the stand-in GoogleMap (package maps) and the markers and circles it holds (package
// maps.model), which live in different packages.
package com.google.android.gms.maps.model;

import android.content.Context;

public final class MapObjects {
    private MapObjects() {
    }

    /** What markers and circles tell the map that holds them. */
    public interface Host {
        void remove(Object shape);

        void changed(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    public static Marker newMarker(String id, MarkerOptions options, Host host) {
        return new Marker(id, options, host);
    }

    public static Circle newCircle(CircleOptions options, Host host) {
        return new Circle(options, host);
    }

    /**
     * The marker's image box relative to its position's screen point: {left, top, right, bottom}
     * in pixels. A marker without a readable image gets the size of the standard pin.
     */
    public static float[] iconBox(Marker marker, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        BitmapDescriptor icon = marker.icon;
        int[] size = icon == null ? null : icon.size(context);
        float w = size != null ? size[0] : 20 * density;
        float h = size != null ? size[1] : 34 * density;
        float left = -marker.anchorU * w;
        float top = -marker.anchorV * h;
        return new float[] {left, top, left + w, top + h};
    }
}
