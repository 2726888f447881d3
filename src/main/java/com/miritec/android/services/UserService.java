/*
 * Signs the user in and out and keeps this device's push token registered for the signed-in user.
 * signIn and logout run on the caller's thread and do their network calls there, while
 * startService hands a registration id to onHandleIntent on the service's worker thread. signIn
 * stores the token and user through UserManager; logout stops location and reminders, tells the
 * server, then clears circles and user. onHandleIntent posts a new token or deletes the kept one,
 * and the private "UserService" preferences key "device" holds the last token the server accepted.
 */
package com.miritec.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.models.gson.User;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.reminders.ReminderLocationService;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Signs the user in and out, and registers this device's push token for the signed-in user.
 */
public class UserService extends IntentService {
    /**
     * Also names the worker thread and the preferences file that holds the registered token.
     */
    private static final String LOG_TAG = "UserService";
    private static final String TOKEN_URL = "https://api.example/v3/oauth2/token";
    private static final String LOGOUT_URL = "https://api.example/v3/oauth2/logout";
    private static final String DEVICES_URL = "https://api.example/v3/users/devices";
    private static final String EXTRA_REGISTRATION_ID = ".UserService.EXTRA_REGISTRATION_ID";

    public UserService() {
        super(LOG_TAG);
    }

    /**
     * Signs in with an email (or phone) and password and keeps the user and token.
     */
    public static User signIn(Context context, String username, String password) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        try {
            ApiResponse response = ApiClient.post(context, TOKEN_URL, params);
            // A status isSuccess rejects becomes an ApiException with the server's code and
            // message, and nothing is stored.
            if (!HttpStatusUtils.isSuccess(response.statusCode)) {
                throw new ApiException(response.statusCode, response.message);
            }
            // The body must hold a "user" object and an "access_token" string; if either is
            // missing, a JSONException is thrown before UserManager is touched.
            User user = ApiClient.getInstance().fromJson(response.body.getJSONObject("user").toString(), User.class);
            UserManager.getInstance(context).signIn(response.body.getString("access_token"), user);
            return user;
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
    }

    /**
     * Ends the session on the server (best effort), stops background location (which drops its
     * cached auth) and forgets the user and circles here.
     */
    public static void logout(Context context) {
        // The local stop steps come before the network call, so they run even when the logout post
        // fails.
        context.sendBroadcast(new Intent(context, LocationDispatch.class).setAction(context.getPackageName() + ".location.STOP_BACKGROUND"));
        ReminderLocationService.onUserLogout(context);
        try {
            ApiClient.post(context, LOGOUT_URL, null);
        } catch (IOException | JSONException e) {
            Logger.warn(LOG_TAG, "Logout not sent: " + e);
        }
        CircleManager.getInstance(context).clear();
        UserManager.getInstance(context).clear();
    }

    /**
     * Registers the device's push registration id with the server; null drops the registration.
     */
    public static void startService(Context context, String registrationId) {
        Intent intent = new Intent(context, UserService.class);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a signed-out user ends the work with nothing sent.
        if (intent == null || !User.isAuthenticated(this)) {
            return;
        }
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        try {
            // A null or empty id means unregister. The kept token is deleted on the server, and
            // the key is removed once delete returns, whatever its status; an exception skips the
            // removal and the token stays kept.
            if (TextUtils.isEmpty(registrationId)) {
                String kept = getSharedPreferences(LOG_TAG, MODE_PRIVATE).getString("device", null);
                if (kept != null) {
                    ApiClient.delete(this, DEVICES_URL + "/" + kept);
                    getSharedPreferences(LOG_TAG, MODE_PRIVATE).edit().remove("device").apply();
                }
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", registrationId);
                params.put("type", "android");
                // The token is kept only when the server accepts it, so a later null call knows
                // what to delete. For example, a successful post of "abc" stores "abc", and
                // startService(context, null) then deletes DEVICES_URL/abc.
                if (HttpStatusUtils.isSuccess(ApiClient.post(this, DEVICES_URL, params).statusCode)) {
                    getSharedPreferences(LOG_TAG, MODE_PRIVATE).edit().putString("device", registrationId).apply();
                }
            }
        } catch (IOException | JSONException e) {
            Logger.warn(LOG_TAG, "Device registration failed: " + e);
        }
    }
}
