/*
 * Location fixes from the fused client or from LocationManager arrive in onReceive, where they are
 * corrected, saved to LocationStore and offered to every active policy; control actions start and
 * stop named policies. Each policy change recomputes the provider requests from what the active
 * policies want. Those requests use the fused client until it fails once, and LocationManager
 * after that, as tracked by the shared static fusedAvailable flag. Per-policy alarm times are kept
 * in LocationStore under ALARM_NOTIFY- keys, and only the nearest one is set on
 * LocationAlarmManager. sendLocation uploads the latest stored fix when an auth token is cached,
 * and hands the result to LocationDispatch$PutLocationListener.
 */
package com.miritec.android.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.LocationRequest;
import com.miritec.android.models.gson.AuthInfo;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.utils.DebugLog;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver that receives location updates and the broadcasts
 * that control location requests.
 */
public class LocationDispatch extends BroadcastReceiver {
    /**
     * Process-wide switch read by updateLocationRequests and fixFutureGpsTime. It starts true and
     * is set false when a fused request throws IllegalStateException; nothing in this class sets
     * it back, so every later request goes through LocationManager.
     */
    public static boolean fusedAvailable = true;

    public static Location getStickyLocation(Context context) {
        // Registering a null receiver only returns the current sticky broadcast for the action, so
        // this reads the last published best location without subscribing. The result is null when
        // nothing is sticky, for example after removeStickyIntents.
        Intent stickyIntent = context.getApplicationContext().registerReceiver(
                null,
                new IntentFilter(context.getPackageName() + ".location.STICKY_LOCATION")
        );
        Location location = null;
        if (stickyIntent != null) {
            location = stickyIntent.getParcelableExtra("last-best-location");
        }
        return location;
    }

    // Some locations report 0 for getAccuracy(); use a large default value instead.
    static Location fixZeroAccuracy(Location location) {
        // A zero accuracy is replaced in place with 1000, so isDistantFrom compares against a 750
        // threshold for that fix rather than 0.
        if (location != null && location.getAccuracy() == 0) {
            location.setAccuracy(1000);
        }
        return location;
    }

    /**
     * Returns a geo string for the sticky best location and always calls LocationMetadata.add,
     * even when there is no location. The string is produced only when the fix time is later than
     * the LOCATION_DISPATCH_CURLOC stamp in the sticky readers broadcast. With no stamp, the
     * Long.MIN_VALUE default lets any fix through.
     */
    public static String addLocationMetadata(Context context, JSONObject params) {
        context = context.getApplicationContext();
        String geoString = null;
        String ssid = "";
        Intent stickyIntent = context.registerReceiver(
                null,
                new IntentFilter(context.getPackageName() + ".location.STICKY_LOCATION")
        );
        Location location = null;
        if (stickyIntent != null) {
            location = stickyIntent.getParcelableExtra("last-best-location");
            ssid = stickyIntent.getStringExtra("ssid");
        }
        if (location != null) {
            String lmode = stickyIntent.getStringExtra("location-extra-lmode");
            long curloc = Long.MIN_VALUE;
            Intent readersIntent = context.registerReceiver(
                    null,
                    new IntentFilter(context.getPackageName() + ".location.STICKY_READERS")
            );
            // When no readers broadcast exists, a fresh intent is built so a stamp can still be
            // published below, and curloc keeps its Long.MIN_VALUE default.
            if (readersIntent == null) {
                readersIntent = new Intent(context.getPackageName() + ".location.STICKY_READERS");
            } else {
                curloc = readersIntent.getLongExtra("LOCATION_DISPATCH_CURLOC", Long.MIN_VALUE);
            }
            // Only report a location that is newer than the last time the location was read.
            if (location.getTime() > curloc) {
                // Example: latitude 10.5, longitude 20.25, altitude 0.0, accuracy 35.0 and no
                // lmode extra give geo:10.5,20.25,0.0;lmode=fore;u=35.0.
                geoString = "geo:" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAltitude() +
                        ";lmode=" + (lmode != null ? lmode : "fore") + ";u=" + location.getAccuracy();
            }
            // The read stamp moves to the current wall-clock time only when KeyboardUtils.isActive
            // is true; otherwise later calls can report the same fix again.
            if (KeyboardUtils.isActive(context)) {
                readersIntent.putExtra("LOCATION_DISPATCH_CURLOC", System.currentTimeMillis());
                context.sendStickyBroadcast(readersIntent);
            }
        }
        try {
            // If add throws JSONException, the fore flag is not put and the exception is only
            // logged; the geo string is still returned.
            LocationMetadata.add(context, location, params, ssid);
            params.put("fore", "1");
        } catch (JSONException e) {
            Logger.info("LocationDispatch", "JSON exception when adding location metadata", e);
            DebugLog.log("LocationDispatch", "JSON exception when adding location metadata");
        }
        return geoString;
    }

    /**
     * Rebuilds the provider requests from scratch on each call. Callers in this class invoke it
     * right after changing the active policy set, reuse the session they changed it with, and
     * close that session afterwards.
     */
    @SuppressLint("NewApi")
    public static void updateLocationRequests(Context context, LocationSession cursor) {
        // Use the registered policies to decide which updates to request.
        // If the Fused Location provider is available, it is used; otherwise
        // LocationManager requests are made when a policy wants a location.
        boolean doGPS = false, doNWK = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Intent locateIntent = new Intent(context.getPackageName() + ".location.LOCATE_ACTION").setPackage(context.getPackageName());
        Intent fusedIntent = new Intent(context.getPackageName() + ".location.FUSED_ACTION").setPackage(context.getPackageName());
        // Both PendingIntents use request code 0 but carry different actions, so they stay
        // distinct; FLAG_UPDATE_CURRENT reuses any existing one for the same action.
        PendingIntent locatePendingIntent = PendingIntent.getBroadcast(context, 0, locateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent fusedPendingIntent = PendingIntent.getBroadcast(context, 0, fusedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Clean up old PI's
        locationManager.removeUpdates(locatePendingIntent);

        // Balanced priority is the default and is raised to high accuracy as soon as one policy
        // wants GPS; a network-only want never changes it.
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        // Policies that PolicyFactory cannot resolve are skipped. The loop stops early once both
        // GPS and network are wanted, since nothing later can change the flags or the priority.
        for (String tag: LocationStore.getActivePolicies(context, cursor)) {
            LocationPolicy policy = PolicyFactory.getPolicy(context, tag);
            if (policy != null) {
                if (!doNWK && policy.wantsNetwork(context, cursor)) {
                    doNWK = true;
                }
                if (!doGPS && policy.wantsGps(context, cursor)) {
                    doGPS = true;
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                }
                if (doGPS && doNWK) {
                    break;
                }
            }
        }

        // Start the updates
        if (fusedAvailable && (doGPS || doNWK)) {
            try {
                // A failing connection is turned into an IllegalStateException so it takes the
                // same catch path as one thrown by the request below.
                if (FusedLocationClient.isConnectionFailing(context)) {
                    throw new IllegalStateException("FusedLocation connection failing");
                }
                // Asks for a fix every 3000 ms and stops after 20 updates, which is about 60 s of
                // updates at that rate.
                LocationRequest locationRequest =
                        LocationRequest.create()
                                .setPriority(priority)
                                .setFastestInterval(3000)
                                .setInterval(3000)
                                .setNumUpdates(20);
                FusedLocationRequest fusedLocationRequest = new FusedLocationRequest(fusedPendingIntent, locationRequest);
                FusedLocationClient.requestUpdates(context, fusedLocationRequest);
                DebugLog.log("LocationDispatch", locationRequest.toString());
            } catch (IllegalStateException e) {
                // The failure disables fused requests for the process, but this call makes no
                // LocationManager request; the fallback only applies from the next call on.
                fusedAvailable = false;
                Logger.info("LocationDispatch", "FusedLocation error, disabling", e);
                DebugLog.log("LocationDispatch", "FusedLocation error, disabling");
            }
        } else if (doNWK || doGPS) {
            if (doNWK) {
                try {
                    // Network fixes every 3000 ms with no minimum distance. If LocationManager
                    // throws IllegalArgumentException, the best enabled provider for coarse,
                    // low-power criteria is used instead at 1200 ms.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            3000L,
                            0.0f,
                            locatePendingIntent
                    );
                    DebugLog.log("LocationDispatch", "Provider: Requesting loc with Network provider");
                } catch (IllegalArgumentException iae) {
                    Logger.info("LocationDispatch", "network provider unavailable ", iae);
                    DebugLog.log("LocationDispatch", "Network provider unavailable ");
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    String bestProvider = locationManager.getBestProvider(criteria, true);
                    if (bestProvider == null) {
                        // No location providers available
                        DebugLog.log("LocationDispatch", "No location provider available");
                    } else {
                        locationManager.requestLocationUpdates(
                                bestProvider,
                                1200L,
                                0.0f,
                                locatePendingIntent
                        );
                    }
                }
            }
            if (doGPS) {
                try {
                    // GPS fixes every 1500 ms; on IllegalArgumentException the best enabled
                    // fine-accuracy provider is requested at the same interval.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500L, 0.0f, locatePendingIntent);
                    DebugLog.log("LocationDispatch", "Provider: Requesting loc with GPS");
                } catch (IllegalArgumentException iae) {
                    Logger.info("LocationDispatch", "gps provider unavailable ", iae);
                    DebugLog.log("LocationDispatch", "Gps provider unavailable ");
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    String bestProvider = locationManager.getBestProvider(criteria, true);
                    if (bestProvider == null) {
                        // No location providers available
                        DebugLog.log("LocationDispatch", "No location provider available");
                    } else {
                        locationManager.requestLocationUpdates(
                                bestProvider,
                                1500L,
                                0.0f,
                                locatePendingIntent
                        );
                    }
                }
                Logger.debug("LocationDispatch", "enabling gps location");
                DebugLog.log("LocationDispatch", "Enabling gps location");
            }
        }
        // Cancel providers if asked to not be used
        if (!doNWK && !doGPS) {
            // Fused updates are removed only while fused use is still enabled, and any
            // IllegalStateException from that teardown is ignored; the LocationManager intent is
            // cancelled either way.
            if (fusedAvailable) {
                try {
                    FusedLocationClient.removeUpdates(context, fusedPendingIntent);
                    FusedLocationClient.disconnect(context);
                } catch (IllegalStateException e) {}
            }
            locatePendingIntent.cancel();
        }
    }

    /**
     * Does nothing when the tag is already active or PolicyFactory returns null. The policy is
     * started and then recorded as active before requests are recomputed on the same session, so
     * its wants are counted.
     */
    private static void startPolicy(Context context, String tag) {
        if (!LocationStore.isPolicyActive(context, tag, null)) {
            LocationPolicy policy = PolicyFactory.getPolicy(context, tag);
            if (policy != null) {
                Logger.info("LocationDispatch", "start policy: " + tag);
                DebugLog.log("LocationDispatch", "Starting policy: " + tag);
                policy.start(context);
                LocationSession cursor = new LocationSession(context);
                LocationStore.addPolicy(context, tag, cursor);
                updateLocationRequests(context, cursor);
                cursor.close(context);
            }
        }
    }

    /**
     * The tag is removed from the store before requests are recomputed, so its wants no longer
     * keep a provider running.
     */
    private static void stopPolicy(Context context, String tag) {
        if (LocationStore.isPolicyActive(context, tag, null)) {
            LocationPolicy policy = PolicyFactory.getPolicy(context, tag);
            if (policy != null) {
                Logger.info("LocationDispatch", "stop policy: " + tag);
                DebugLog.log("LocationDispatch", "Stopping policy: " + tag);
                LocationStore.removePolicy(context, tag, null);
                policy.stop(context);
                LocationSession cursor = new LocationSession(context);
                updateLocationRequests(context, cursor);
                cursor.close(context);
            }
        }
    }

    /**
     * Stores this policy's next alarm as wall-clock time but sets the system alarm on the
     * elapsed-realtime clock for the same delay. Example: with delay 60000 and another active
     * policy due 30000 ms from now, the other time is earlier and no alarm is set here. If the
     * other is due 90000 ms from now, the alarm is set 60000 ms ahead on elapsed time.
     */
    static void scheduleNextAlarm(Context context, String tag, long delay, LocationSession cursor) {
        long currentTime = System.currentTimeMillis();
        long elapsedRealTime = SystemClock.elapsedRealtime();
        long nextAlarm = currentTime + delay;
        long elapsedNextAlarm = elapsedRealTime + delay;
        long earliest = nextAlarm;
        LocationStore.putLong(context, "ALARM_NOTIFY-" + tag, nextAlarm, cursor);
        for (String t: LocationStore.getActivePolicies(context, cursor)) {
            // Policies with no stored alarm read as Long.MAX_VALUE and never win the minimum; the
            // value written above also counts when this tag is active.
            long alarmTime = LocationStore.getLong(context, "ALARM_NOTIFY-" + t, Long.MAX_VALUE, cursor);
            earliest = Math.min(earliest, alarmTime);
        }
        // Only set the alarm if this one is the earliest
        if (earliest == nextAlarm) {
            LocationAlarmManager.setAlarm(context, elapsedNextAlarm);
        }
    }

    /**
     * Removes this tag's alarm. If that alarm was the earliest among active policies, the system
     * alarm moves to the second earliest. The two-smallest scan runs before the removal so the
     * tag's own time can be found. Example: this tag at now+5000 and another at now+20000 give
     * earliest now+5000, so the alarm is cancelled and reset 20000 ms ahead on elapsed time.
     */
    static void rescheduleAlarm(Context context, String tag, LocationSession cursor) {
        long currentAlarm = LocationStore.getLong(context, "ALARM_NOTIFY-" + tag, Long.MAX_VALUE, cursor);
        // A tag with no stored alarm changes nothing.
        if (currentAlarm != Long.MAX_VALUE) {
            long earliest = Long.MAX_VALUE;
            long earliest2 = Long.MAX_VALUE;
            for (String t: LocationStore.getActivePolicies(context, cursor)) {
                long tempAlarm = LocationStore.getLong(context, "ALARM_NOTIFY-" + t, Long.MAX_VALUE, cursor);
                if (tempAlarm < earliest) {
                    earliest2 = earliest;
                    earliest = tempAlarm;
                } else if (tempAlarm < earliest2) {
                    earliest2 = tempAlarm;
                }
            }
            LocationStore.remove(context, "ALARM_NOTIFY-" + tag, cursor);
            if (earliest == currentAlarm) {
                LocationAlarmManager.cancelAlarm(context);
                // With no other alarm left, the system alarm stays cancelled.
                if (earliest2 < Long.MAX_VALUE) {
                    LocationAlarmManager.setAlarm(context, SystemClock.elapsedRealtime() + (earliest2 - System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * Calls onNotify on every active policy that PolicyFactory resolves; no session is opened.
     */
    static void notifyPolicies(Context context) {
        Set<String> names = LocationStore.getActivePolicies(context, null);
        for (String tag: names) {
            LocationPolicy policy = PolicyFactory.getPolicy(context, tag);
            if (policy != null) {
                policy.onNotify(context);
            }
        }
    }

    /**
     * Fires onAlarm for each active policy whose stored time is at or before now, then sets one
     * system alarm for the nearest remaining future time. Example: at now 10000 with stored times
     * 9000, 25000 and 13000, the first is removed and fired and min ends at 3000. The alarm is
     * then set 3000 ms after the current elapsed time.
     */
    static void scheduleNextAlarms(Context context) {
        long min = Long.MAX_VALUE;
        long currentTime = System.currentTimeMillis();
        LocationSession cursor = new LocationSession(context);
        Set<String> names = LocationStore.getActivePolicies(context, cursor);
        for (String tag: names) {
            if (cursor == null) {
                cursor = new LocationSession(context);
            }
            long alarmTime = LocationStore.getLong(context, "ALARM_NOTIFY-" + tag, Long.MAX_VALUE, cursor);
            if (alarmTime > currentTime) {
                if (alarmTime != Long.MAX_VALUE && alarmTime - currentTime < min) { // MAX_VALUE: the policy has no alarm
                    min = alarmTime - currentTime;
                }
            } else {
                // The stored time is removed before onAlarm runs, and the session is closed and
                // dropped before the callback; the null check at the top of the loop opens a new
                // one for the next tag.
                LocationStore.remove(context, "ALARM_NOTIFY-" + tag, cursor);
                LocationPolicy policy = PolicyFactory.getPolicy(context, tag);
                if (policy != null) {
                    cursor.close(context);
                    cursor = null;
                    policy.onAlarm(context);
                }
            }
        }
        if (cursor != null) {
            cursor.close(context);
        }
        // If no active policy has a future alarm, no system alarm is set here.
        if (min < Long.MAX_VALUE) {
            long elapsedRealTime = SystemClock.elapsedRealtime() + min;
            LocationAlarmManager.setAlarm(context, elapsedRealTime);
        }
    }

    /**
     * Nothing happens without a cached auth token or a stored best location. A fix at most 900000
     * ms old is queued for upload with lcount and ssid added to the extras. An older fix instead
     * starts the default policies and the update policy.
     */
    public static void sendLocation(Context context, String trigger, Bundle extras) {
        if (getAuthToken(context) != null) {
            LocationSession cursor = new LocationSession(context);
            // Passed to LocationStore to receive the SSID; if nothing is written, ssid is an empty
            // string.
            StringBuffer ssidBuffer = new StringBuffer("");
            Location location = LocationStore.getLastBestLocation(context, cursor, ssidBuffer);
            String ssid = ssidBuffer.toString();
            int locationCount = LocationStore.getLocationCount(context, cursor);
            // The session is closed before any policy start below, because each start opens its
            // own session.
            cursor.close(context);
            if (location != null) {
                long age = System.currentTimeMillis() - location.getTime();
                // Only send locations from the last 15 minutes
                if (age <= 900000L) {
                    // A caller's extras bundle is modified in place; a null bundle is replaced
                    // with a fresh one.
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putString("lcount", Integer.toString(locationCount));
                    extras.putString("ssid", ssid);
                    String fenceViolation = "";
                    boolean shutdown = false;
                    // fence_violation and shutdown only shape the debug log entry here; they still
                    // reach the request inside extras.
                    if (extras.containsKey("fence_violation")) {
                        fenceViolation = extras.getString("fence_violation");
                    }
                    if (extras.containsKey("shutdown")) {
                        shutdown = extras.getBoolean("shutdown");
                    }
                    String message = "SENDING LOCATION TO SERVER";
                    if (shutdown) {
                        message = "SENDING LOCATION TO SERVER, DEVICE ABOUT TO SHUTDOWN";
                    }
                    DebugLog.logLocationEvent("LocationDispatch", location, ssid, trigger, fenceViolation, "", "sendLoc", message);
                    // The upload runs through the request queue, and its outcome goes to
                    // LocationDispatch$PutLocationListener.
                    LocationRequestService.enqueue(context,
                            LocationRequestService.createRequest(location, trigger, extras, getAuthToken(context))
                                    .setListener(new LocationDispatch$PutLocationListener(context)));
                } else {
                    String message = "Last location point in DB was too old, age = " + age
                            + ". Scheduling a new location update through UpdateOncePolicy";
                    Logger.info("LocationDispatch", message);
                    DebugLog.log("LocationDispatch", message);
                    startDefaultPolicies(context.getApplicationContext());
                    startPolicy(context.getApplicationContext(), "update");
                }
            }
        }
    }

    static void startForeground(Context context) {
        startPolicy(context, "foreground");
    }

    static void stopForeground(Context context) {
        stopPolicy(context, "foreground");
    }

    /**
     * Cell and Wi-Fi components are stopped only together with the movement policy. Sticky
     * broadcasts and cached auth are cleared last, so getStickyLocation returns null and
     * sendLocation does nothing until new ones arrive.
     */
    static void stopAll(Context context) {
        if (LocationStore.isPolicyActive(context, "movement", null)) {
            CellLocationManager.stop(context);
            WifiConnectionReceiver.stop(context);
            stopPolicy(context, "movement");
        }
        String defaultPolicy = PolicyFactory.DEFAULT_POLICY_NAME;
        if (LocationStore.isPolicyActive(context, defaultPolicy, null)) {
            stopPolicy(context, defaultPolicy);
        }
        removeStickyIntents(context);
        clearAuth(context);
    }

    private static void removeStickyIntents(Context context) {
        context.removeStickyBroadcast(new Intent(context.getPackageName() + ".location.STICKY_LOCATION"));
        context.removeStickyBroadcast(new Intent(context.getPackageName() + ".location.STICKY_READERS"));
    }

    /**
     * Cell and Wi-Fi components start on every call, even when both policies are already active.
     */
    private static void startDefaultPolicies(Context context) {
        CellLocationManager.start(context);
        WifiConnectionReceiver.start(context);
        if (!LocationStore.isPolicyActive(context, "movement", null)) {
            startPolicy(context, "movement");
        }
        String defaultPolicy = PolicyFactory.DEFAULT_POLICY_NAME;
        if (!LocationStore.isPolicyActive(context, defaultPolicy, null)) {
            startPolicy(context, defaultPolicy);
        }
    }

    /**
     * Returns level as a percentage of scale, reported as 100 while charging or full. Example:
     * level 45 and scale 50 give 90.0 when discharging; a value under 10 is only logged.
     */
    static float getBatteryLevel(Context context) {
        IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent stickyBatteryIntent = context.getApplicationContext().registerReceiver(null, batteryChangedFilter);
        int chargingStatus = stickyBatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = stickyBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = stickyBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Check the charging state
        float batteryLevel = 100.0f * ((float)level / (float)scale);
        if ((chargingStatus == BatteryManager.BATTERY_STATUS_FULL) ||
                (chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING)) {
            batteryLevel = 100.0f;
        } else if (batteryLevel < 10.0f) {
            Logger.debug("LocationDispatch", "getBatteryLevelOrCharging: detected low level of " + batteryLevel + "%");
            DebugLog.log("LocationDispatch", "GetBatteryLevelOrCharging, low level: " + batteryLevel + "%");
        }
        return batteryLevel;
    }

    /**
     * Missing extras arrive here as null and are passed to AuthInfo as such.
     */
    private static void cacheAuth(Context context, String authToken, String authTokenType, String legacySecret) {
        LocationStore.saveAuth(context, new AuthInfo(authToken, authTokenType, legacySecret));
    }

    private static void clearAuth(Context context) {
        LocationStore.clearAuth(context);
    }

    private static String getAuthToken(Context context) {
        return LocationStore.getAuthToken(context);
    }

    /**
     * Dispatches on the suffix of the action, so the package prefix is not checked, and only the
     * first matching branch runs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("LocationDispatch", "Action: " + intent.getAction());
        DebugLog.log("LocationDispatch","Receiving intent action: " + intent.getAction());
        String action = intent.getAction();
        //
        // Event: Location update received
        //
        if (action.endsWith(".location.LOCATE_ACTION") || action.endsWith(".location.FUSED_ACTION")) {
            // The location is read from the location extra first and the fused extra key second;
            // an intent with neither is ignored.
            Location location = intent.getParcelableExtra("location");
            if (location == null) {
                location = intent.getParcelableExtra("com.google.android.location.LOCATION");
                if (location == null) {
                    // Invalid Location
                    return;
                }
            }
            // Corrections run before logging and saving, so the stored and dispatched fix already
            // carries the corrected time and accuracy.
            location = fixFutureGpsTime(location);
            location = fixZeroAccuracy(location);
            logLocation(location, "LocationDispatch", "received");
            DebugLog.logLocationEvent("LocationDispatch", location, null, null, null, null, "recvLoc", "Received location from SDK");
            LocationStore.saveLocation(context, location, null);
            Set<String> names = LocationStore.getActivePolicies(context, null);
            for (String tag: names) {
                LocationPolicy policy = PolicyFactory.getPolicy(context, tag);
                if (policy != null) {
                    // A policy that returns false is stopped and removed, and provider requests
                    // are recomputed separately for each such policy.
                    if (!policy.onLocation(context, location)) {
                        policy.stop(context);
                        LocationSession cursor = new LocationSession(context);
                        LocationStore.removePolicy(context, tag, cursor);
                        updateLocationRequests(context, cursor);
                        cursor.close(context);
                    }
                }
            }
            //
            // Event: Scan timed out
            //
        } else if (action.endsWith(".location.SCAN_TIMEOUT")) {
            WifiConnectionReceiver.onScanTimeout(context);
            //
            // Event: Scan alarm
            //
        } else if (action.endsWith(".location.SCAN_ALARM")) {
            WifiConnectionReceiver.onScanAlarm(context);
            //
            // Event: Application to foreground
            //
        } else if (action.endsWith("Life360BaseApplication.ACTION_APP_TO_FOREGROUND")) {
            startForeground(context.getApplicationContext());
            //
            // Event: Application context to background
            //
        } else if (action.endsWith("Life360BaseApplication.ACTION_APP_TO_BACKGROUND")) {
            stopForeground(context.getApplicationContext());
            SwrveManager.onBackground(context.getApplicationContext());
            //
            // Event: Start background location
            //
        } else if (action.endsWith(".location.START_BACKGROUND")) {
            startDefaultPolicies(context.getApplicationContext());
            //
            // Event: Stop background location
            //
        } else if (action.endsWith(".location.STOP_BACKGROUND")) {
            stopAll(context.getApplicationContext());
            //
            // Event: Start foreground location updates
            //
        } else if (action.endsWith(".location.START_FOREGROUND")) {
            startForeground(context.getApplicationContext());
            //
            // Event: Stop foreground location updates
            //
        } else if (action.endsWith(".location.STOP_FOREGROUND")) {
            stopForeground(context.getApplicationContext());
            //
            // Event: Tracking frequency changed: the running periodic policy restarts with it
            //
        } else if (action.endsWith(".update.FREQUENCY_CHANGED")
                && LocationStore.isPolicyActive(context, PolicyFactory.DEFAULT_POLICY_NAME, null)) {
            // The stop comes first because startPolicy does nothing while the tag is still active;
            // if the default policy is inactive, this action matches no branch.
            stopPolicy(context.getApplicationContext(), PolicyFactory.DEFAULT_POLICY_NAME);
            startPolicy(context.getApplicationContext(), PolicyFactory.DEFAULT_POLICY_NAME);
            //
            // Event: Start/enable a one-time location update
            //
        } else if (action.endsWith(".location.START_ONE_UPDATE")) {
            // Default policies are ensured first, then the update policy is added if it is not
            // already active.
            startDefaultPolicies(context.getApplicationContext());
            startPolicy(context.getApplicationContext(), "update");
            //
            // Event: Reinstall
            //
        } else if (action.endsWith(".location.REINSTALL")) {
            startDefaultPolicies(context.getApplicationContext());
            //
            // Event: Auth cleared
            //
        } else if (action.endsWith(".location.CLEAR_AUTH")) {
            clearAuth(context);
            //
            // Event: Auth token updated
            //
        } else if (action.endsWith(".location.CACHE_AUTH")) {
            String authToken = intent.getStringExtra("extra-auth-token");
            String authTokenType = intent.getStringExtra("extra-token-type");
            String legacySecret = intent.getStringExtra("extra-legacy-secret");
            cacheAuth(context, authToken, authTokenType, legacySecret);
        }
    }

    /**
     * Logs the fix and each extra with its class name, recursing only when an extra's class is
     * exactly Location.
     */
    public static void logLocation(Location location, String tag, String message) {
        if (location != null) {
            Logger.debug(tag, message + " " + location.toString());
            Bundle extras = location.getExtras();
            if (extras != null) {
                for (String key: extras.keySet()) {
                    Object object = extras.get(key);
                    Logger.debug(tag, String.format("%s %s (%s)", key, object.toString(), object.getClass().getName()));
                    // Recurse into this if necessary
                    if (object.getClass() == Location.class) {
                        logLocation((Location)object, tag, message);
                    }
                }
            }
        }
    }

    /**
     * Example: accuracies 40 and 100 with distance 80 give thresholds 30 and 75, so the result is
     * true; at distance 60 the 75 threshold fails and the result is false.
     */
    static boolean isDistantFrom(Location thisLocation, Location otherLocation) {
        float distance = thisLocation.distanceTo(otherLocation);
        // Is the distance greater than 75% of each of the accuracies?
        return (
                (distance > 0.75 * (float)thisLocation.getAccuracy()) &&
                        (distance > 0.75 * (float)otherLocation.getAccuracy())
        );
    }

    /**
     * An IllegalArgumentException from isProviderEnabled, such as for an unknown provider name, is
     * reported as disabled.
     */
    public static boolean isProviderEnabled(LocationManager locationManager, String providerName) {
        boolean enabled = false;
        try {
            enabled = locationManager.isProviderEnabled(providerName);
        } catch (IllegalArgumentException iae) {
        }
        return enabled;
    }

    // Resets a GPS time that lies in the future to the current time.
    private static Location fixFutureGpsTime(Location location) {
        // Only when the Fused Location Provider is not in use.
        if (!fusedAvailable && location != null) {
            long locationTime = location.getTime();
            long now = System.currentTimeMillis();
            // Only gps fixes are clamped, and the time is overwritten in place; for example, a
            // time 5000 ms ahead is logged as 5000ms and set to now.
            if ("gps".equals(location.getProvider()) && (locationTime > now)) {
                Logger.warn("LocationDispatch", "fixFutureGPSTime: mTime in future by " + (locationTime - now) + "ms");
                location.setTime(now);
            }
        }
        return location;
    }
}
