/*
 * Turns the loosely typed boolean fields of server JSON into a Boolean for Gson: read accepts a
 * JSON null, a true/false literal, or any number or string, whose text goes to parse;
 * MapLocationTypeAdapter also calls parse for wifiState, and write emits a plain JSON boolean or
 * null.
 */
package com.miritec.android.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a boolean the server may send as true/false, 1/0 or "1"/"0"/"true"/"yes".
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            // A JSON null reads as false rather than null, so callers that unbox the result never
            // get a null.
            return false;
        }
        if (token == JsonToken.BOOLEAN) {
            return in.nextBoolean();
        }
        return parse(in.nextString());
    }

    static boolean parse(String value) {
        String v = value.trim();
        if ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v)) {
            return true;
        }
        try {
            // Any text that parses as a nonzero number is true, so "1", "2.5" and " -3 " give true
            // and "0" or "0.0" give false; text such as "no" or "false" fails to parse and the
            // catch returns false.
            return Double.parseDouble(v) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
