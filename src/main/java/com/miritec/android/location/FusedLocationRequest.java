package com.miritec.android.location;

import android.app.PendingIntent;

import com.google.android.gms.location.LocationRequest;

/**
 * Location updates asked of the fused provider, delivered to a PendingIntent.
 */
public class FusedLocationRequest {
    final PendingIntent pendingIntent;
    final LocationRequest locationRequest;

    public FusedLocationRequest(PendingIntent pendingIntent, LocationRequest locationRequest) {
        this.pendingIntent = pendingIntent;
        this.locationRequest = locationRequest;
    }
}
