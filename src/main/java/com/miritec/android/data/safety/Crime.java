/*
 * Turns one JSON object into a crime pin with immutable fields, and sets the pin's coordinates
 * from the same object.
 */
package com.miritec.android.data.safety;

import android.location.Location;

import com.miritec.android.ui.map.MapPin;

import org.json.JSONObject;

/**
 * A reported crime on the crime map layer, from {"id","type","description","address",
 * "latitude","longitude","incidentDate"(s)}.
 */
public class Crime extends MapPin {
    public final String id;
    public final String type;
    public final String description;
    public final String address;
    /** When it happened, in seconds. */
    public final long incidentDate;

    public Crime(JSONObject json) {
        super(new Location("crime"));
        // A missing or non-numeric coordinate becomes NaN from optDouble.
        setLatitude(json.optDouble("latitude"));
        setLongitude(json.optDouble("longitude"));
        // optString turns missing text fields into empty strings, never null.
        id = json.optString("id");
        type = json.optString("type");
        description = json.optString("description");
        address = json.optString("address");
        // optLong gives 0 when incidentDate is missing or not a number.
        incidentDate = json.optLong("incidentDate");
    }

    @Override
    public String getId() {
        return id;
    }
}
