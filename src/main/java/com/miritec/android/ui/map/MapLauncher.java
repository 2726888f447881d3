/*
 * Opens the main map by passing the activity to MainMapActivity.start.
 */
package com.miritec.android.ui.map;

import android.app.Activity;

import com.miritec.android.ui.MainMapActivity;

/**
 * Opens the main map.
 */
public class MapLauncher {
    public static void start(Activity activity) {
        MainMapActivity.start(activity);
    }
}
