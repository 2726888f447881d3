/*
 * Holds a result's location, which marshallResponse copies into the Address.
 */
package com.miritec.android.models.gson;

class Geometry {
    SimpleLocation location;
    String locationType;
    @SuppressWarnings("unused")
    transient Object viewport;
}
