/*
 * Builds an immutable map pin for a public office from one JSON object. The coordinates go into
 * the underlying Location, and the text fields are read with optString, so a missing text field
 * becomes "" rather than null.
 */
package com.miritec.android.data.map;

import android.location.Location;

import com.miritec.android.ui.map.MapPin;

import org.json.JSONObject;

/**
 * A police station, fire station or hospital on the map, from {"id","type":"police"|"fire"|
 * "hospital","name","address","phone","latitude","longitude"}.
 */
public class PublicOffice extends MapPin {

    public enum Type {
        POLICE_OFFICE_TYPE,
        FIRE_OFFICE_TYPE,
        HOSPITAL_OFFICE_TYPE
    }

    public final String mId;
    public final Type mType;
    public final String mName;
    public final String mAddress;
    public final String mPhone;

    public PublicOffice(JSONObject json) {
        // Starts from an empty Location and then sets the coordinates; a missing latitude or
        // longitude becomes NaN through optDouble.
        super(new Location("office"));
        setLatitude(json.optDouble("latitude"));
        setLongitude(json.optDouble("longitude"));
        mId = json.optString("id");
        String type = json.optString("type");
        // Any type other than "fire" or "hospital", including a missing one, maps to
        // POLICE_OFFICE_TYPE.
        mType = "fire".equals(type) ? Type.FIRE_OFFICE_TYPE
                : "hospital".equals(type) ? Type.HOSPITAL_OFFICE_TYPE : Type.POLICE_OFFICE_TYPE;
        mName = json.optString("name");
        mAddress = json.optString("address");
        mPhone = json.optString("phone");
    }

    @Override
    public String getId() {
        return mId;
    }
}
