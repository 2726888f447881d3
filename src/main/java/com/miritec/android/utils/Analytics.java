/*
 * Every public method ends in trackEvent, which joins the event name and its values with single
 * spaces into one line passed to Logger.info.
 */
package com.miritec.android.utils;

import android.content.Context;

import com.miritec.android.models.PushNotificationType;

/**
 * Usage events: each event name with its key/value pairs goes to the app's log under "Analytics".
 */
public class Analytics {
    private static final String LOG_TAG = "Analytics";

    public static void trackEvent(String event, Object... keyValues) {
        // String.valueOf turns a null event into the text null. For example, trackEvent("open",
        // "type", 3) logs open type 3.
        StringBuilder sb = new StringBuilder(String.valueOf(event));
        for (Object value : keyValues) {
            sb.append(' ').append(value);
        }
        Logger.info(LOG_TAG, sb.toString());
    }

    public static void logEvent(String event, Object... keyValues) {
        // logEvent and track are aliases that give the same output.
        trackEvent(event, keyValues);
    }

    public static void track(String event, Object... keyValues) {
        trackEvent(event, keyValues);
    }

    public static void trackNotificationType(PushNotificationType type) {
        // The type goes in through its string form, after the key type.
        trackEvent("notification-open", "type", type);
    }

    public static void trackLaunch(Context context) {
        trackEvent("app-launch", "package", context.getPackageName());
    }

    public static void startSession(Context context) {
        trackEvent("session-start", "package", context.getPackageName());
    }
}
