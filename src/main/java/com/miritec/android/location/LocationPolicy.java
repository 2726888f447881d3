package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

/**
 * A reason to track location (foreground, movement, one update, periodic). LocationDispatch asks
 * the active policies which providers they want and passes them locations, alarms and notices.
 */
public interface LocationPolicy {
    boolean wantsNetwork(Context context, LocationSession session);

    boolean wantsGps(Context context, LocationSession session);

    void start(Context context);

    void stop(Context context);

    void onAlarm(Context context);

    /** Something hinted at movement (a new cell or Wi-Fi network). */
    void onNotify(Context context);

    /** @return false when the policy is done and should be removed */
    boolean onLocation(Context context, Location location);
}
