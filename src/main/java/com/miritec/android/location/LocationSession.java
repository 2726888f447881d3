package com.miritec.android.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * An open handle on the location store for a run of reads and writes. Writes show at once; close
 * flushes them to disk.
 */
public class LocationSession {
    final SharedPreferences prefs;

    public LocationSession(Context context) {
        prefs = LocationStore.prefs(context);
    }

    public void close(Context context) {
        prefs.edit().commit();
    }
}
