/*
 * Holds one lazily built GoogleApiClient for the fused location API and routes location calls
 * through whenConnected: a call runs at once when the client is connected, otherwise it is queued
 * and a connection started. onConnected runs the queue in the order calls were added;
 * onConnectionFailed sets the failing flag and drops the queue. disconnect discards both client
 * and queue, so the next call builds a new client. Every change to the queue takes the class lock.
 */
package com.miritec.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one connection to the fused location provider of Google Play services. Calls made
 * while it connects run once it is connected; they are dropped if the connection fails.
 */
public class FusedLocationClient {
    private static GoogleApiClient client;
    private static boolean failing;
    private static final List<Runnable> pending = new ArrayList<Runnable>();

    private static synchronized void whenConnected(Context context, Runnable call) {
        if (client == null) {
            // The builder gets the application context because the static client outlives any
            // caller.
            client = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            failing = false;
                            runPending();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            failing = true;
                            synchronized (FusedLocationClient.class) {
                                // The failure callback is not itself synchronized, so it takes the
                                // class lock to clear the queue without racing whenConnected or
                                // runPending.
                                pending.clear();
                            }
                        }
                    })
                    .build();
        }
        if (client.isConnected()) {
            call.run();
        } else {
            // Each call made while unconnected asks for connect again; the queued runnables read
            // the static client only when they run, so they use whichever client is current then.
            pending.add(call);
            client.connect();
        }
    }

    private static synchronized void runPending() {
        for (Runnable call : pending) {
            call.run();
        }
        pending.clear();
    }

    public static boolean isConnectionFailing(Context context) {
        // True after a failed connection until a later one succeeds, or whenever Play services
        // reports itself unavailable.
        return failing || GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
    }

    public static void requestUpdates(Context context, final FusedLocationRequest request) {
        whenConnected(context, new Runnable() {
            @Override
            public void run() {
                LocationServices.FusedLocationApi.requestLocationUpdates(client, request.locationRequest, request.pendingIntent);
            }
        });
    }

    public static void removeUpdates(Context context, final PendingIntent pendingIntent) {
        whenConnected(context, new Runnable() {
            @Override
            public void run() {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, pendingIntent);
            }
        });
    }

    public static synchronized void disconnect(Context context) {
        if (client != null) {
            client.disconnect();
            client = null;
        }
        pending.clear();
    }
}
