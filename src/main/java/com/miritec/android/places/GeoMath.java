package com.miritec.android.places;

import com.google.android.gms.maps.model.LatLng;

public class GeoMath {

    /**
     * With this radius, 90 degrees of arc is about 10,000,000 m (6366198 × π/2).
     */
    private static final double EARTH_RADIUS = 6366198.0d;    // radius of the earth in meters

    /* The following functions convert offsets in meters into offsets in degrees */
    public static double metersToLatitude(double meters) {
        return Math.toDegrees(meters / EARTH_RADIUS);
    }

    public static double metersToLongitude(double meters, double latitude) {
        // Divides by cos(latitude), so the result grows without bound toward the poles. Example:
        // at 60° latitude, 1000 m is about 0.018°.
        return Math.toDegrees(meters / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }

    public static LatLng offsetLatLng(LatLng ll, double north, double east) {
        // Longitude scale uses the starting latitude, not the shifted one.
        double lng = metersToLongitude(east, ll.latitude);
        double lat = metersToLatitude(north);
        return new LatLng(ll.latitude + lat, ll.longitude + lng);
    }
}
