/*
 * Turns one JSON object into an offender pin with immutable text fields, and takes its coordinates
 * from the same object.
 */
package com.miritec.android.data.safety;

import android.location.Location;

import com.miritec.android.ui.map.MapPin;

import org.json.JSONObject;

/**
 * A registered sex offender on the offender map layer, from {"id","fullName","address",
 * "latitude","longitude","photoUrl","charges","dateOfBirth"}.
 */
public class Offender extends MapPin {
    public final String id;
    public final String fullName;
    public final String address;
    public final String photoUrl;
    public final String charges;
    public final String dateOfBirth;

    public Offender(JSONObject json) {
        super(new Location("offender"));
        // optDouble yields NaN for a missing or non-numeric coordinate.
        setLatitude(json.optDouble("latitude"));
        setLongitude(json.optDouble("longitude"));
        // optString makes each missing field an empty string, so none of these fields is null.
        id = json.optString("id");
        fullName = json.optString("fullName");
        address = json.optString("address");
        photoUrl = json.optString("photoUrl");
        charges = json.optString("charges");
        // The birth date is kept as the string the server sent; it is not parsed.
        dateOfBirth = json.optString("dateOfBirth");
    }

    @Override
    public String getId() {
        return id;
    }
}
