/*
 * Holds the signed-in user's profile and map-layer settings as Gson reads them from the server,
 * and offers two static helpers: one checks whether an access token is stored, the other posts a
 * single circle preference. Every map getter and setter goes through settings(), which recreates
 * the Settings object when deserialization left it null. The setters change only this object;
 * nothing here sends the changes to the server.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miritec.android.data.UserManager;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The signed-in user's account and map settings, as the server's users/me gives them.
 */
public class User {
    private static final String CIRCLE_PREFERENCES_URL = "https://api.example/v3/circles/%s/member/preferences";

    /**
     * How far a referred install got.
     */
    public enum ReferredResult {
        OPEN,
        LOGGED_IN
    }

    public enum UnitOfMeasure {
        /**
         * The server sends units as "i" or "m", which Gson maps to these constants through
         * SerializedName.
         */
        @SerializedName("i") IMPERIAL,
        @SerializedName("m") METRIC
    }

    /**
     * Which layers the map shows.
     */
    public static class Settings {
        public boolean fire;
        public boolean hospital;
        public boolean police;
        public boolean sexOffenders;
        public boolean crime;
        public String crimeDuration;
    }

    private String id;
    private String firstName;
    private String lastName;
    private String loginEmail;
    private String email;
    private String avatar;
    public UnitOfMeasure unitOfMeasure;
    private Settings settings = new Settings();

    /**
     * Whether a user is signed in on this device.
     */
    public static boolean isAuthenticated(Context context) {
        // A null token and an empty token both count as signed out.
        return !TextUtils.isEmpty(UserManager.getInstance(context).getAccessToken());
    }

    /**
     * Sets one of the user's preferences for a circle, e.g. "shareLocation" to "1".
     */
    public static void savePreferenceForCircle(Context context, String circleId, String key, Object value)
            throws ApiException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Exactly one key and value pair is sent per call, posted as a map to the circle's
        // preferences URL.
        params.put(key, value);
        ApiResponse response;
        try {
            response = ApiClient.post(context, String.format(CIRCLE_PREFERENCES_URL, circleId), params);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        // Returns normally only on a success status; IO, JSON and HTTP failures all surface as
        // ApiException.
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        // Falls back to loginEmail when email is null or empty, so the result is still null when
        // both are missing.
        return TextUtils.isEmpty(email) ? loginEmail : email;
    }

    private Settings settings() {
        // A JSON "settings": null replaces the field initializer's object with null, so it is
        // recreated here with every layer off and no crime duration.
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public boolean getMapFire() {
        return settings().fire;
    }

    public void setMapFire(boolean value) {
        settings().fire = value;
    }

    public boolean getMapHospital() {
        return settings().hospital;
    }

    public void setMapHospital(boolean value) {
        settings().hospital = value;
    }

    public boolean getMapPolice() {
        return settings().police;
    }

    public void setMapPolice(boolean value) {
        settings().police = value;
    }

    public boolean getMapSexOffenders() {
        return settings().sexOffenders;
    }

    public void setMapSexOffenders(boolean value) {
        settings().sexOffenders = value;
    }

    public boolean getMapCrime() {
        return settings().crime;
    }

    public void setMapCrime(boolean value) {
        settings().crime = value;
    }

    public String getMapCrimeDuration() {
        return settings().crimeDuration;
    }

    public void setMapCrimeDuration(String value) {
        settings().crimeDuration = value;
    }
}
