/*
 * Latitude and longitude values that marshallResponse copies into the Address.
 */
package com.miritec.android.models.gson;

class SimpleLocation {
    double lat;
    double lng;
}
