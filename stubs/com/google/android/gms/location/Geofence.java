// Stand-in for Google Play services' com.google.android.gms.location.Geofence: the transition
// codes of a geofence (entering or leaving the area).
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
}
