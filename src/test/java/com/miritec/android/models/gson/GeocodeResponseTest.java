/*
 * Checks how GeocodeResponse turns a geocoding JSON answer into address lines. parse builds one
 * result from address parts plus an optional country part, reads it with Gson's underscore naming
 * and passes it to marshallResponse. The tests cover a US address, a result with no country on a
 * device set to Japan, a Japanese premise in brackets, and a Hungarian address whose formatted
 * form puts the street first.
 */
package com.miritec.android.models.gson;

import static org.junit.Assert.*;

import android.location.Address;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocodeResponseTest {

    private static Address parse(String country, String components, String formatted) {
        // Every part ends with a comma, so the final comma is removed with ",$" before the array
        // closes; a null country adds no country part.
        String json = "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + formatted + "\","
                + "\"geometry\":{\"location\":{\"lat\":1.5,\"lng\":2.5}},\"address_components\":["
                + (components + (country == null ? "" : part("country", country))).replaceAll(",$", "") + "]}]}";
        // LOWER_CASE_WITH_UNDERSCORES maps Java camel-case field names onto keys such as
        // formatted_address and address_components.
        return GeocodeResponse.marshallResponse(new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(json, GeocodeResponse.class));
    }

    private static String part(String type, String name) {
        return "{\"types\":[\"" + type + "\"],\"long_name\":\"" + name + "\",\"short_name\":\"" + name + "\"},";
    }

    @Test
    public void addressPartsMakeTheLinesOfTheCountry() {
        Address a = parse("US", part("street_number", "1600") + part("route", "Amphitheatre Pkwy")
                + part("locality", "Mountain View") + part("administrative_area_level_1", "CA"), "");
        assertEquals("1600 Amphitheatre Pkwy", a.getAddressLine(0));
        assertEquals("Mountain View, CA", a.getAddressLine(1));
        assertEquals("Amphitheatre Pkwy", a.getAddressLine(2));
        assertEquals(1.5, a.getLatitude(), 0);
    }

    @Test
    public void aJapaneseDeviceReadsAResultWithoutACountry() {
        Locale before = Locale.getDefault();
        // The default locale is changed here and restored in finally, so later tests see the old
        // one.
        Locale.setDefault(Locale.JAPAN);
        try {
            Address a = parse(null, part("locality", "Chiyoda") + part("administrative_area_level_1", "Tokyo"), "Chiyoda, Tokyo");
            assertEquals("Chiyoda", a.getAddressLine(1));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aStreetNumberWithBracketsIsTakenOffTheSecondLine() {
        Address a = parse("JP", part("premise", "Tower (East)") + part("locality", "Chiyoda"), "Tower (East), Chiyoda");
        assertEquals("", a.getAddressLine(2));
    }

    @Test
    public void swappedCountryKeepsTheStreetOfTheFormattedAddress() {
        Address a = parse("HU", part("locality", "Budapest"), "Váci utca 5, Budapest, 1052");
        assertEquals("Váci utca 5", a.getAddressLine(0));
        assertEquals("Budapest", a.getAddressLine(1));
    }
}
