package com.miritec.android.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.miritec.android.messaging.PreferenceHelper;
import com.miritec.android.models.gson.Features;

/**
 * Makes the location policy for a tag: "foreground" (app in front), "movement" (a cell or Wi-Fi
 * change asks for one update), "update" (one location, then done) and the default periodic one.
 */
public class PolicyFactory {
    public static final String DEFAULT_POLICY_NAME = "periodic";

    public static LocationPolicy getPolicy(Context context, String tag) {
        if ("foreground".equals(tag)) return new ForegroundPolicy();
        if ("movement".equals(tag)) return new MovementPolicy();
        if ("update".equals(tag)) return new UpdateOncePolicy();
        if (DEFAULT_POLICY_NAME.equals(tag)) return new PeriodicPolicy();
        return null;
    }

    static void requestOneUpdate(Context context) {
        Intent intent = new Intent(context, LocationDispatch.class);
        intent.setAction(context.getPackageName() + ".location.START_ONE_UPDATE");
        context.sendBroadcast(intent);
    }

    private static class BasePolicy implements LocationPolicy {
        public boolean wantsNetwork(Context context, LocationSession session) {
            return false;
        }

        public boolean wantsGps(Context context, LocationSession session) {
            return false;
        }

        public void start(Context context) {
        }

        public void stop(Context context) {
        }

        public void onAlarm(Context context) {
        }

        public void onNotify(Context context) {
        }

        public boolean onLocation(Context context, Location location) {
            return true;
        }
    }

    /** Sends the first fix it gets, then ends. */
    private static class UpdateOncePolicy extends BasePolicy {
        @Override
        public boolean wantsNetwork(Context context, LocationSession session) {
            return true;
        }

        @Override
        public boolean wantsGps(Context context, LocationSession session) {
            return true;
        }

        @Override
        public boolean onLocation(Context context, Location location) {
            LocationDispatch.sendLocation(context, "update", null);
            return false;
        }
    }

    /** While the app is in front: GPS on, a location sent at most once a minute. */
    private static class ForegroundPolicy extends UpdateOncePolicy {
        @Override
        public boolean onLocation(Context context, Location location) {
            long now = System.currentTimeMillis();
            if (now - LocationStore.getLong(context, "foreground-sent", 0, null) >= 60000L) {
                LocationStore.putLong(context, "foreground-sent", now, null);
                LocationDispatch.sendLocation(context, "foreground", null);
            }
            return true;
        }
    }

    private static class MovementPolicy extends BasePolicy {
        @Override
        public void onNotify(Context context) {
            requestOneUpdate(context);
        }
    }

    /**
     * One update every period the user chose (Settings > Tracking), else every location update
     * period of the circle's features (15 min by default).
     */
    private static class PeriodicPolicy extends BasePolicy {
        @Override
        public void start(Context context) {
            LocationDispatch.scheduleNextAlarm(context, DEFAULT_POLICY_NAME, PreferenceHelper.getInt(context,
                    "frequency", (int) Features.getInstance(context).getLocationUpdateFreq()), null);
        }

        @Override
        public void stop(Context context) {
            LocationDispatch.rescheduleAlarm(context, DEFAULT_POLICY_NAME, null);
        }

        @Override
        public void onAlarm(Context context) {
            requestOneUpdate(context);
            start(context);
        }
    }
}
