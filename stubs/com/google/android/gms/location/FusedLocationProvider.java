// Part of the Google Play services location stand-in (the fused provider behind
// LocationServices.FusedLocationApi), not a class of the real library. It is fed from Android's
// LocationManager: high accuracy listens to the GPS and network providers, other priorities to
// the network provider; fixes closer together than the request's fastest interval are dropped,
// and the request ends after its number of updates.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

final class FusedLocationProvider implements FusedLocationProviderApi {
    /** Where one request's fixes go. */
    private interface Sink {
        boolean deliver(Location location);
    }

    private final Map<Object, Updates> requests = new HashMap<>();

    private final class Updates implements android.location.LocationListener {
        final Object key;
        final LocationManager manager;
        final LocationRequest request;
        final Sink sink;
        int delivered;
        long lastDelivery = Long.MIN_VALUE;

        Updates(Object key, LocationManager manager, LocationRequest request, Sink sink) {
            this.key = key;
            this.manager = manager;
            this.request = request;
            this.sink = sink;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            // Only the fastest interval thins the fixes, and request.interval is never read. With
            // the defaults (fastest 600000 ms), a fix passes at most every ten minutes. The real
            // provider aims to deliver near the requested interval.
            if (lastDelivery != Long.MIN_VALUE && now - lastDelivery < request.fastestInterval) {
                return;
            }
            lastDelivery = now;
            delivered++;
            boolean keep = sink.deliver(new Location(location)) && delivered < request.numUpdates;
            if (!keep) {
                remove(key);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        start(listener, manager(client), request, new Sink() {
            @Override
            public boolean deliver(Location location) {
                listener.onLocationChanged(location);
                return true;
            }
        });
    }

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        start(callbackIntent, manager(client), request, new Sink() {
            @Override
            public boolean deliver(Location location) {
                Intent fill = new Intent().putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(context, 0, fill);
                    return true;
                } catch (PendingIntent.CanceledException e) {
                    return false;
                }
            }
        });
    }

    @Override
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        manager(client);
        remove(listener);
    }

    @Override
    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        manager(client);
        remove(callbackIntent);
    }

    /** A new request for the same listener or PendingIntent replaces the old one. */
    private synchronized void start(Object key, LocationManager manager, LocationRequest request, Sink sink) {
        remove(key);
        Updates updates = new Updates(key, manager, request, sink);
        boolean any = false;
        for (String provider : manager.getAllProviders()) {
            boolean wanted = LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                        && LocationManager.GPS_PROVIDER.equals(provider));
            if (wanted) {
                // The fastest interval is kept here, so the providers are asked for every fix.
                manager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
                any = true;
            }
        }
        if (any) {
            requests.put(key, updates);
        }
    }

    private synchronized void remove(Object key) {
        Updates updates = requests.remove(key);
        if (updates != null) {
            updates.manager.removeUpdates(updates);
        }
    }
}
