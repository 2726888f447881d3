package com.miritec.android.eta;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.images.ImageLoaderProvider;

import java.util.Locale;

/**
 * Asks the directions service for the driving time from one location to another.
 */
public class EtaCalculator {

    private static final String DIRECTIONS_URL =
            "https://maps.example/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=driving";

    /**
     * Gives the driving time in seconds, or -1 when there is no route or the request fails.
     */
    public static void requestEta(Context context, MapLocation from, MapLocation to, final Response.Listener<Integer> listener) {
        request(context, from, to, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject duration) {
                listener.onResponse(duration == null ? -1 : duration.get("value").getAsInt());
            }
        });
    }

    /**
     * Gives the driving time as the service words it (e.g. "12 mins"), or null when unknown.
     */
    public static void calculate(Context context, MapLocation from, MapLocation to, final Response.Listener<String> listener) {
        request(context, from, to, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject duration) {
                listener.onResponse(duration == null ? null : duration.get("text").getAsString());
            }
        });
    }

    /**
     * Hands the first route's first leg's "duration" object to the listener, or null.
     */
    private static void request(Context context, MapLocation from, MapLocation to, final Response.Listener<JsonObject> listener) {
        String url = String.format(Locale.US, DIRECTIONS_URL, from.getLatitude(), from.getLongitude(),
                to.getLatitude(), to.getLongitude());
        ImageLoaderProvider.getRequestQueue(context).add(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JsonObject duration = null;
                try {
                    JsonArray routes = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("routes");
                    if (routes != null && routes.size() > 0) {
                        duration = routes.get(0).getAsJsonObject().getAsJsonArray("legs").get(0)
                                .getAsJsonObject().getAsJsonObject("duration");
                    }
                } catch (RuntimeException e) {
                    // An answer that is not a route gives no ETA.
                }
                listener.onResponse(duration);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onResponse(null);
            }
        }));
    }
}
