/*
 * Records in a shared preferences file opened in multi-process mode whether activity-detection
 * updates are wanted and at what interval; isSupported reports whether Google Play services is
 * available. The single instance is created on the first getInstance call and keeps that call's
 * application context.
 */
package com.miritec.android.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Activity detection (still, walking, driving ...) of Google Play services. The stand-in services
 * have no activity recognition, so the manager keeps the state asked for in PREF_ACTIVITY_DETECTOR.
 */
public class ActivityDetectionManager {
    private static ActivityDetectionManager instance;
    private final SharedPreferences prefs;

    private ActivityDetectionManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("PREF_ACTIVITY_DETECTOR", Context.MODE_MULTI_PROCESS);
    }

    public static boolean isSupported(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static synchronized ActivityDetectionManager getInstance(Context context) {
        if (instance == null) instance = new ActivityDetectionManager(context);
        return instance;
    }

    public void requestUpdates(long intervalMs) {
        // removeUpdates clears only the flag and disconnect removes only the interval, so each
        // leaves the other key as it was.
        prefs.edit().putBoolean("requested", true).putLong("interval", intervalMs).apply();
    }

    public void removeUpdates() {
        prefs.edit().putBoolean("requested", false).apply();
    }

    public void disconnect() {
        prefs.edit().remove("interval").apply();
    }
}
