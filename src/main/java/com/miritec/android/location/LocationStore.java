/*
 * Keeps location state in one private SharedPreferences file. Most accessors take an optional
 * LocationSession and use its preferences when given, otherwise open the file again; edits go out
 * with apply, which updates the in-memory values at once and writes to disk later. saveLocation
 * ties the pieces together: it counts every location, keeps the best one as a JSON string and
 * republishes the best one with the stored SSID in a sticky broadcast. saveSsid and the auth and
 * put-response methods ignore sessions.
 */
package com.miritec.android.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.miritec.android.models.gson.AuthInfo;
import com.miritec.android.models.gson.LocationPutResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location state that outlives the receivers: active policies, alarm times, the last best
 * location and the location count, the cached auth and the places of the last location put.
 */
public class LocationStore {
    /**
     * Past this gap a newer location replaces the stored best whatever its accuracy or distance.
     */
    private static final long TWO_MINUTES_MS = 120000L;

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("LocationStore", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs(Context context, LocationSession session) {
        return session != null ? session.prefs : prefs(context);
    }

    public static Set<String> getActivePolicies(Context context, LocationSession session) {
        // The set from getStringSet must not be changed in place, so a copy is returned that
        // callers may change freely.
        return new HashSet<String>(prefs(context, session).getStringSet("policies", Collections.<String>emptySet()));
    }

    public static boolean isPolicyActive(Context context, String tag, LocationSession session) {
        return getActivePolicies(context, session).contains(tag);
    }

    /**
     * Read-modify-write of the whole set: adding a tag already present, or removing one that is
     * absent, rewrites the same set.
     */
    public static void addPolicy(Context context, String tag, LocationSession session) {
        Set<String> policies = getActivePolicies(context, session);
        policies.add(tag);
        prefs(context, session).edit().putStringSet("policies", policies).apply();
    }

    public static void removePolicy(Context context, String tag, LocationSession session) {
        Set<String> policies = getActivePolicies(context, session);
        policies.remove(tag);
        prefs(context, session).edit().putStringSet("policies", policies).apply();
    }

    public static void putLong(Context context, String key, long value, LocationSession session) {
        prefs(context, session).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue, LocationSession session) {
        return prefs(context, session).getLong(key, defValue);
    }

    public static void remove(Context context, String key, LocationSession session) {
        prefs(context, session).edit().remove(key).apply();
    }

    /**
     * The stored best location, or null. The SSID seen with it is appended to ssidOut.
     */
    public static Location getLastBestLocation(Context context, LocationSession session, StringBuffer ssidOut) {
        SharedPreferences prefs = prefs(context, session);
        // The SSID is appended even when no location is stored, as "" if none was saved.
        if (ssidOut != null) ssidOut.append(prefs.getString("ssid", ""));
        String json = prefs.getString("last-best-location", null);
        if (json == null) return null;
        // A stored entry that is not valid JSON or lacks any field reads as no location.
        try {
            JSONObject o = new JSONObject(json);
            Location location = new Location(o.getString("provider"));
            location.setLatitude(o.getDouble("lat"));
            location.setLongitude(o.getDouble("lon"));
            location.setAltitude(o.getDouble("alt"));
            location.setAccuracy((float) o.getDouble("acc"));
            location.setSpeed((float) o.getDouble("speed"));
            location.setTime(o.getLong("time"));
            return location;
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getLocationCount(Context context, LocationSession session) {
        return prefs(context, session).getInt("location-count", 0);
    }

    /**
     * Counts the location and keeps it if it is better than the stored one: newer and either more
     * accurate, far from it, or the stored one is over two minutes older. The best location is
     * published as the sticky <pkg>.location.STICKY_LOCATION broadcast.
     */
    public static void saveLocation(Context context, Location location, LocationSession session) {
        SharedPreferences prefs = prefs(context, session);
        // The count rises for every location passed in, whether or not it becomes the best.
        SharedPreferences.Editor editor = prefs.edit().putInt("location-count", getLocationCount(context, session) + 1);
        Location best = getLastBestLocation(context, session, null);
        // With no stored best the difference is Long.MAX_VALUE, but the best == null test already
        // accepts the location.
        long newer = best == null ? Long.MAX_VALUE : location.getTime() - best.getTime();
        // A smaller accuracy value is a tighter fix. With a best at time 0 and accuracy 50: a
        // location at 60000 ms with accuracy 30 is kept; at 60000 ms with accuracy 80 it is kept
        // only if isDistantFrom says so; at 180000 ms it is kept whatever its accuracy; one with
        // an earlier time is never kept.
        if (best == null || (newer >= 0 && (newer > TWO_MINUTES_MS || location.getAccuracy() <= best.getAccuracy()
                || LocationDispatch.isDistantFrom(location, best)))) {
            try {
                editor.putString("last-best-location", new JSONObject().put("provider", String.valueOf(location.getProvider()))
                        .put("lat", location.getLatitude()).put("lon", location.getLongitude())
                        .put("alt", location.getAltitude()).put("acc", location.getAccuracy())
                        .put("speed", location.getSpeed()).put("time", location.getTime()).toString());
            } catch (JSONException e) {
                // If a value cannot go into JSON, such as a non-finite coordinate, the method
                // returns before apply, so neither the count nor the best changes and no broadcast
                // is sent.
                return;
            }
            best = location;
        }
        editor.apply();
        Intent sticky = new Intent(context.getPackageName() + ".location.STICKY_LOCATION");
        // The broadcast carries the current best: the new location when it was kept, else the
        // stored one.
        sticky.putExtra("last-best-location", best);
        sticky.putExtra("ssid", prefs.getString("ssid", ""));
        // A sticky broadcast stays with the system after sending, so a receiver registered later
        // still gets the latest best location at once.
        context.getApplicationContext().sendStickyBroadcast(sticky);
    }

    static void saveSsid(Context context, String ssid) {
        prefs(context).edit().putString("ssid", ssid).apply();
    }

    public static void saveAuth(Context context, AuthInfo authInfo) {
        prefs(context).edit().putString("auth-token", authInfo.accessToken).putString("auth-type", authInfo.tokenType)
                .putString("auth-secret", authInfo.legacyTokenSecret).apply();
    }

    public static void clearAuth(Context context) {
        prefs(context).edit().remove("auth-token").remove("auth-type").remove("auth-secret").apply();
    }

    /**
     * The Authorization header value of the cached auth, or null when none is cached.
     */
    public static String getAuthToken(Context context) {
        SharedPreferences prefs = prefs(context);
        // Missing keys come back as null and are passed to AuthInfo as they are.
        return new AuthInfo(prefs.getString("auth-token", null), prefs.getString("auth-type", null),
                prefs.getString("auth-secret", null)).getAuthString();
    }

    public static void savePutResponse(Context context, LocationPutResponse response) {
        // The response is kept as Gson JSON text under "put-response".
        prefs(context).edit().putString("put-response", new Gson().toJson(response)).apply();
    }
}
