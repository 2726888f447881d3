/*
 * Shared map values: zoom thresholds, distances and the choices of place radius.
 */
package com.miritec.android.ui.map.base;

public class MapConstants {
    public static final float DEFAULT_LOCATION_REMINDER_PLACE_RADIUS = 500.0F;
    public static final float DEFAULT_PLACE_RADIUS = 304.8F;
    public static final int DEFAULT_PLACE_RADIUS_INDEX = 1;
    public static final int EARTH_EQUATOR_PERIMETER = 40075017;
    public static final float FAMILY_ZOOM_MAX_DISTANCE_TO_USER = 160934.0F;
    public static final float HYBRID_ZOOM_LEVEL = 16.0F;
    public static final float LOADING_ZOOM_LEVEL = 4.0F;
    public static final float PINS_ZOOM_LEVEL = 13.0F;
    public static final float SHOW_SINGLE_PIN_ZOOM_LEVEL = 12.0F;
    public static final float SINGLE_FAMILY_MEMBER_ZOOM_LEVEL = 14.0F;
    /**
     * Place-radius options in ascending order. DEFAULT_PLACE_RADIUS_INDEX 1 selects 304.8, the
     * same value as DEFAULT_PLACE_RADIUS, so the two must be changed together.
     */
    public static final float[] radiusArray;

    static {
        float[] radii = new float[5];
        radii[0] = 152.4F;
        radii[1] = 304.8F;
        radii[2] = 804.672F;
        radii[3] = 1609.344F;
        radii[4] = 3218.688F;
        radiusArray = radii;
    }
}
