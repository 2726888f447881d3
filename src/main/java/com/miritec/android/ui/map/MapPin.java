/*
 * Map location, built from a Location or a Parcel through MapLocation, that subclasses must
 * identify with a string id.
 */
package com.miritec.android.ui.map;

import android.location.Location;
import android.os.Parcel;

import com.miritec.android.data.map.MapLocation;

public abstract class MapPin extends MapLocation
{
    public MapPin(Location location)
    {
        super(location);
    }

    public MapPin(Parcel in)
    {
        super(in);
    }

    public abstract String getId();
}
