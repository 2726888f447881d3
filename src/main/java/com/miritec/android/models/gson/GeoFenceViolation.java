package com.miritec.android.models.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Data class that contains information about a geofence violation, which is usually when a member
 * of a circle enters/leaves a particular geofenced place.
 */
public class GeoFenceViolation
{
    public final FamilyMember member;
    public final Circle circle;
    public final Place place;
    public final long timestamp;
    public final Direction direction;

    /**
     * The fields are final, so this constructor can only give empty values: null references, a
     * zero timestamp and no direction.
     */
    public GeoFenceViolation()
    {
        member = null;
        circle = null;
        place = null;
        timestamp = 0;
        direction = null;
    }

    public enum Direction
    {
        @SerializedName(value = "in") IN,
        @SerializedName(value = "out") OUT
    }
}
