// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: how often
// and how precisely the fused location provider is to deliver fixes, and how many.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 3600000L;
    long fastestInterval = 600000L;
    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        // Here fastestInterval keeps its value. The real request, unless setFastestInterval was
        // called, sets it to a sixth of the new interval.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    @Override
    public String toString() {
        return "Request[" + (priority == PRIORITY_HIGH_ACCURACY ? "PRIORITY_HIGH_ACCURACY"
                : priority == PRIORITY_BALANCED_POWER_ACCURACY ? "PRIORITY_BALANCED_POWER_ACCURACY"
                : "priority " + priority)
                + " requested=" + interval + "ms fastest=" + fastestInterval + "ms"
                + (numUpdates != Integer.MAX_VALUE ? " num=" + numUpdates : "") + "]";
    }
}
