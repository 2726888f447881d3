package com.miritec.android.network.api.maps;

import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Builds the URL of a static map image centred on a point.
 */
public class MapUrlBuilder {

    private static final String STATIC_MAP_URL =
            "https://maps.example/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&scale=%d&sensor=false";

    /**
     * Above high density the image is asked at scale 2, so the size in the URL is half the pixel
     * size; a 512x256 view at xhdpi asks for size=256x128&scale=2.
     */
    public static String buildUrl(double latitude, double longitude, int zoom, int width, int height, int densityDpi) {
        int scale = densityDpi > DisplayMetrics.DENSITY_HIGH ? 2 : 1;
        return String.format(Locale.US, STATIC_MAP_URL, latitude, longitude, zoom, width / scale, height / scale, scale);
    }
}
