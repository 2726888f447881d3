package com.miritec.android.utils;

import android.location.Location;

/**
 * Debug trail of the location pipeline, written through Logger.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    /**
     * One line per location event: the event, the fix and whichever of the details are set.
     */
    public static void logLocationEvent(String tag, Location location, String... details) {
        StringBuilder sb = new StringBuilder();
        if (location != null) {
            sb.append(location.getLatitude()).append(',').append(location.getLongitude())
                    .append(" acc:").append(location.getAccuracy()).append(" t:").append(location.getTime());
        }
        for (String detail : details) {
            if (detail != null) {
                sb.append(' ').append(detail);
            }
        }
        Logger.debug(tag, sb.toString());
    }
}
