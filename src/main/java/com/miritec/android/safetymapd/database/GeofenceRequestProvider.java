/*
 * Declares a provider class that adds no members to BaseGeofenceRequestProvider.
 */
package com.miritec.android.safetymapd.database;

import com.miritec.android.messaging.BaseGeofenceRequestProvider;

public class GeofenceRequestProvider extends BaseGeofenceRequestProvider {
}
