/*
 * Converts a member's location between server JSON and MapLocation. read first gathers every
 * scalar field of the object into a name-to-text map, so key order does not matter and numbers or
 * booleans sent as strings are handled alike, then fills a new MapLocation from it; write emits
 * the same keys. Times travel in seconds on the wire and in milliseconds in MapLocation, so write
 * divides by 1000 and read multiplies back.
 */
package com.miritec.android.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.data.map.MapLocation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A member's location: {"latitude", "longitude", "accuracy", "timestamp" (s), "name" (the place
 * the member is at), "address1", "address2", "shortAddress", "battery", "wifiState", "since" (s)};
 * numbers may come as strings.
 */
public class MapLocationTypeAdapter extends TypeAdapter<MapLocation> {

    @Override
    public void write(JsonWriter out, MapLocation value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("latitude").value(value.getLatitude());
        out.name("longitude").value(value.getLongitude());
        out.name("accuracy").value(value.getAccuracy());
        // Integer division drops the milliseconds, e.g. 12345 ms is written as 12 s and reads back
        // as 12000 ms; since gets the same treatment.
        out.name("timestamp").value(value.getTime() / 1000L);
        out.name("name").value(value.name);
        out.name("address1").value(value.address1);
        out.name("address2").value(value.address2);
        out.name("shortAddress").value(value.shortAddress);
        out.name("battery").value(value.battery);
        out.name("wifiState").value(value.wifiState);
        out.name("since").value(value.since / 1000L);
        out.endObject();
    }

    @Override
    public MapLocation read(JsonReader in) throws IOException {
        // Anything other than an object, including a JSON null, is consumed so the reader stays
        // positioned at the next value, and reads as null.
        if (in.peek() != JsonToken.BEGIN_OBJECT) {
            in.skipValue();
            return null;
        }
        Map<String, String> values = new HashMap<String, String>();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            JsonToken token = in.peek();
            // Booleans are stored as "true"/"false" so parse can read them later; nested objects,
            // arrays and nulls are skipped and so behave like missing keys.
            if (token == JsonToken.BOOLEAN) {
                values.put(name, Boolean.toString(in.nextBoolean()));
            } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                values.put(name, in.nextString());
            } else {
                in.skipValue();
            }
        }
        in.endObject();

        MapLocation location = new MapLocation();
        location.setLatitude(number(values.get("latitude")));
        location.setLongitude(number(values.get("longitude")));
        location.setAccuracy((float) number(values.get("accuracy")));
        // A missing or unparseable timestamp reads as 0; a fractional one keeps its milliseconds,
        // e.g. "12.5" becomes 12500 ms.
        location.setTime((long) (number(values.get("timestamp")) * 1000L));
        location.name = values.get("name");
        location.address1 = values.get("address1");
        location.address2 = values.get("address2");
        location.shortAddress = values.get("shortAddress");
        // battery and wifiState are set only when the key is present, so an absent key leaves
        // MapLocation's own default instead of forcing 0 or false.
        if (values.containsKey("battery")) {
            location.battery = (float) number(values.get("battery"));
        }
        if (values.containsKey("wifiState")) {
            location.wifiState = BooleanTypeAdapter.parse(values.get("wifiState"));
        }
        location.since = (long) (number(values.get("since")) * 1000L);
        return location;
    }

    /**
     * Null or non-numeric text yields 0 instead of throwing, so one bad field does not fail the
     * whole location.
     */
    private static double number(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
