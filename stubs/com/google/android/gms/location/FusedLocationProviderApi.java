// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// the last known fix and location updates, to a listener or as broadcasts of a PendingIntent
// (the fix in the extra KEY_LOCATION_CHANGED). The client must be connected.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
