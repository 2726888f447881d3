package com.miritec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Tags the intents that open the app (a nudge, a push) so the open is tracked once the activity
 * is created, and counts the started activities so the app knows whether it is in front.
 */
public class IntentTagger {
    public static final String EXTRA_TAG = ".IntentTagger.EXTRA_TAG";
    private static final String LOG_TAG = "IntentTagger";

    private static int sStartedCount;
    private static boolean sResumed;

    public static void tag(Intent intent, String tag) {
        intent.putExtra(EXTRA_TAG, tag);
    }

    public static void onActivityCreated(Context context) {
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
            if (tag != null) {
                Analytics.trackEvent(tag);
                intent.removeExtra(EXTRA_TAG);
            }
        }
    }

    public static void onActivityDestroyed(Context context) {
        Logger.debug(LOG_TAG, "destroyed " + context.getClass().getSimpleName());
    }

    public static void onActivityResumed(Context context) {
        sResumed = true;
    }

    public static void onActivityPaused() {
        sResumed = false;
    }

    public static synchronized void onActivityStarted() {
        sStartedCount++;
    }

    public static synchronized void onActivityStopped() {
        if (sStartedCount > 0) {
            sStartedCount--;
        }
    }

    public static void onActivityStart() {
        onActivityStarted();
    }

    public static void onActivityStop() {
        onActivityStopped();
    }

    public static void activityStarted() {
        onActivityStarted();
    }

    public static void activityStopped() {
        onActivityStopped();
    }

    public static void onLowMemory() {
        Logger.warn(LOG_TAG, "low memory");
    }

    /**
     * Whether one of the app's activities is started (visible).
     */
    public static synchronized boolean isInForeground() {
        return sStartedCount > 0 || sResumed;
    }
}
