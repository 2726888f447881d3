/*
 * Adds speed, battery level, charging state and a Wi-Fi flag to the parameters of a location put,
 * given the location and the SSID seen with it; a JSONException from any put goes to the caller.
 */
package com.miritec.android.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds what the server keeps with a location: speed, battery level and charging, Wi-Fi.
 */
public class LocationMetadata {

    public static void add(Context context, Location location, JSONObject params, String ssid) throws JSONException {
        if (location != null) {
            params.put("speed", location.getSpeed());
        }
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent just returns
        // its last value without registering anything; a null result leaves both battery fields
        // out.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            params.put("battery", LocationDispatch.getBatteryLevel(context));
            // charge is "1" only when charging or full; discharging, not charging, unknown or a
            // missing status (-1) give "0".
            params.put("charge", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL ? "1" : "0");
        }
        // Any non-empty SSID counts as being on Wi-Fi and gives "1"; null or "" gives "0".
        params.put("wifiState", TextUtils.isEmpty(ssid) ? "0" : "1");
    }
}
