package com.miritec.android.models.gson;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.requests.ApiRequest;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents feature flags and configuration obtained from the server.
 */
public class Features {
    private static final String LOG_TAG = "Features";
    /**
     * Shared preferences file holding the last fetched flags JSON and the time it was stored.
     * clear() empties it.
     */
    private static final String FILENAME_FEATURE_FLAGS = "com.miritec.android.FeaturesFlags";
    private static final String PREF_FEATURE_FLAGS_KEY_JSON = "pref_feature_flags_json";
    private static final String PREF_LAST_UPDATED = "pref_last_updated";
    // Experiment base URL
    public static final String BASE_URL = "https://api.example/v3/experiments";
    // Experiment IDs
    private static final String FEATURE_ID_LOCATION_UPDATE_FREQUENCY = "locationUpdateFrequency";
    public static final String FEATURE_ID_FUE_QUESTIONS = "fue-questions";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_SHOW_IN_NEW_FUE = "emergency_contacts_new_fue";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_EXISTING_FUE = "emergency_contacts_existing_fue";
    public static final String FEATURE_ID_EMERGENCY_CONTACTS_PROMO_DIALOG = "emergency_contacts_promotional_dialog";
    private static final String FEATURE_ID_ACTIVITY_DETECTION = "activityDetection";
    // Error codes returned upon failure
    private static final int ERROR_FEATURE_FLAGS_NOT_INITIALIZED = -1;
    private static final int ERROR_FEATURE_NOT_INITIALIZED = -2;
    private static final int ERROR_NO_CIRCLE_ID_IN_FEATURE = -3;
    // Values obtainable from the server configuration
    public static final int FLAG_FEATURE_DEFAULT_DISABLED = 0;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_A = 1;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_B = 2;
    public static final int FLAG_FEATURE_EMERGENCY_CONTACTS_TEST_C = 3;
    public static final int FLAG_FEATURE_FUE_QUESTIONS_DISABLED = 0x000;
    public static final int FLAG_FEATURE_FUE_QUESTIONS_DEFAULT_VARIANT = 0x001;
    private static final int FLAG_FEATURE_ACTIVITY_DETECTION_ENABLED = 0x001;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FIVE_MINUTE_FLAG = 0x001;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG = 0x002;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG = 0x003;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG = 0x004;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG = 0x005;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG = 0x006;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG = 0x007;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG = 0x008;
    private static final int FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG = 0x009;
    /**
     * Half of AlarmManager.INTERVAL_HALF_DAY (12 hours), so 6 hours, or 21,600,000 ms, between
     * checks that are not forced.
     */
    private static final long API_CHECK_INTERVAL = AlarmManager.INTERVAL_HALF_DAY / 2;
    private static volatile Features sInstance = null;
    /**
     * Keyed by feature id. It is null until flags are loaded and again after clear(), and getFlag
     * reports -1 while it is null.
     */
    private HashMap<String, Feature> mFeatureMap = null;
    Context mContext;
    /**
     * Set while an UpdateFeaturesTask is running so update() does not start another one.
     * onPostExecute clears it whatever the result.
     */
    boolean mUpdateInProgress;

    private Features(Context context) {
        this(context, null);
    }

    /**
     * A non-empty json is used as is; otherwise the cached copy is read. If neither yields flags,
     * the map stays null and a fetch is forced. fromJson persists and broadcasts on both paths, so
     * loading the cache also rewrites it; the stored last-updated time is then put back.
     */
    private Features(Context context, JSONObject json) {
        Logger.info(LOG_TAG, "New instance from process: " + Process.myPid());
        mContext = context.getApplicationContext();

        boolean localFlagsLoaded = false;

        // Attempt to load locally saved features json
        if (json == null || json.length() == 0) {
            // MODE_MULTI_PROCESS makes getSharedPreferences reload the file, so instances in other
            // processes see what this one wrote.
            SharedPreferences preferences = mContext.getSharedPreferences(
                    FILENAME_FEATURE_FLAGS, Context.MODE_MULTI_PROCESS);
            String featureFlagsJson = preferences.getString(PREF_FEATURE_FLAGS_KEY_JSON, null);
            long lastUpdated = preferences.getLong(PREF_LAST_UPDATED, 0);
            if (featureFlagsJson != null) {
                try {
                    JSONObject jsonSaved = new JSONObject(featureFlagsJson);
                    fromJson(jsonSaved);
                    preferences.edit().putLong(PREF_LAST_UPDATED, lastUpdated).apply();
                    localFlagsLoaded = true;
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Error loading json from local cache");
                }
            }
        } else {
            fromJson(json);
            localFlagsLoaded = true;
        }

        // Force an update
        if (localFlagsLoaded == false) {
            update(true /* force update */);
        }
    }

    /**
     * Replaces the whole map. Top-level entries whose value is not an object are skipped. The full
     * json, skipped entries included, is still saved with the current time, and the app is told
     * that the flags changed.
     */
    final void fromJson(JSONObject json) {
        mFeatureMap = new HashMap<String, Feature>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String keyName = keys.next();
            Logger.info(LOG_TAG, ">> " + keyName);
            JSONObject jsonFeature;
            try {
                jsonFeature = json.getJSONObject(keyName);
            } catch (JSONException e) {
                Logger.error(LOG_TAG, "Error! in parsing json for a feature: " + e.toString());
                continue;
            }
            Feature feature = new Feature(jsonFeature);
            mFeatureMap.put(keyName, feature);
        }
        Logger.info(LOG_TAG, "Parsed features from json");

        // Persist these flags for the future
        long now = System.currentTimeMillis();
        SharedPreferences preferences = mContext.getSharedPreferences(FILENAME_FEATURE_FLAGS, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_FEATURE_FLAGS_KEY_JSON, json.toString());
        editor.putLong(PREF_LAST_UPDATED, now);
        editor.apply();

        // Broadcast to  the app in case it wants to re-query right away.
        String packageName = mContext.getPackageName();
        // The action is prefixed with the package name, and setPackage keeps the broadcast within
        // this app.
        Intent intent = new Intent(packageName + ".CustomIntent.ACTION_FEATURE_FLAGS_UPDATED");
        intent.setPackage(packageName); // local broadcast only
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns -1 when no flags are loaded and 0 when the feature is absent, which is treated as
     * disabled. Returns -3 when the feature has no entry for flagId, and the stored value
     * otherwise. Callers treat any negative result as an error code.
     */
    private int getFlag(String featureId, String flagId) {
        int flag = 0;

        if (mFeatureMap == null) {
            // Feature flags not yet initialized, an error
            Logger.error(LOG_TAG, "Features not initialized!");
            flag = ERROR_FEATURE_FLAGS_NOT_INITIALIZED;
        } else {
            Feature feature = mFeatureMap.get(featureId);
            // Feature may have not be defined, assume feature is disabled.
            if (feature == null) {
                flag = FLAG_FEATURE_DEFAULT_DISABLED;
            } else {
                flag = feature.getFlag(flagId);
            }
        }
        return flag;
    }

    // Main entry point

    /**
     * Gets the singleton Features instance used to obtain feature flags, can be only called once context is set.
     */
    public static Features getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance whatever
        // context they pass. The constructor may start a fetch.
        if (sInstance == null) {
            synchronized (Features.class) {
                if (sInstance == null) {
                    sInstance = new Features(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Get current location update frequency setting
     */
    public long getLocationUpdateFreq() {
        long timeInterval;
        switch (getLocationUpdateFlag()) {
            case FLAG_LOCATION_UPDATE_FREQUENCY_FIVE_MINUTE_FLAG:
                timeInterval = 5 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_TEN_MINUTE_FLAG:
                timeInterval = 10 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_MINUTE_FLAG:
                timeInterval = 20 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_TWENTY_FIVE_MINUTE_FLAG:
                timeInterval = 25 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_MINUTE_FLAG:
                timeInterval = 30 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_THIRTY_FIVE_MINUTE_FLAG:
                timeInterval = 35 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_MINUTE_FLAG:
                timeInterval = 40 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_FORTY_FIVE_MINUTE_FLAG:
                timeInterval = 45 * 60 * 1000;
                break;
            case FLAG_LOCATION_UPDATE_FREQUENCY_FIFTY_MINUTE_FLAG:
                timeInterval = 50 * 60 * 1000;
                break;
            default:
                timeInterval = 15 * 60 * 1000;
                break;
        }
        return timeInterval;
    }

    /**
     * Looks up the active circle first. A result that is not positive (absent or an error code)
     * falls through to the other circles, taken in list order, and the first positive result wins.
     * With no active circle and no circles the result is 0.
     */
    private int getLocationUpdateFlag() {
        int locationFlag = 0;
        String activeCircleId = CircleManager.getInstance(mContext).getActiveCircleId();
        if (!TextUtils.isEmpty(activeCircleId)) {
            locationFlag = getFlag(FEATURE_ID_LOCATION_UPDATE_FREQUENCY, activeCircleId);
        }

        // if flag not found next check other circles
        if (locationFlag <= 0) {
            Circles circles = CircleManager.getInstance(mContext).getCircles();
            if (circles != null) {
                for (int i = 0; i < circles.size(); i++) {
                    locationFlag = getFlag(FEATURE_ID_LOCATION_UPDATE_FREQUENCY, circles.get(i).getId());
                    if (locationFlag > 0) {
                        break; // once we get some value, just get out
                    }
                }
            }
        }
        return locationFlag;
    }

    /**
     * Only -1, meaning no flags are loaded at all, triggers a forced fetch. A missing feature or
     * circle entry just means the caller falls back to its default.
     */
    private void handleError(int errorCode) {

        switch (errorCode) {
            case ERROR_FEATURE_FLAGS_NOT_INITIALIZED:
                // force an update
                update(true);
                break;

            case ERROR_FEATURE_NOT_INITIALIZED:
                // nothing to do if a single feature is not initialized
                // it just means the default is good.
                break;

            case ERROR_NO_CIRCLE_ID_IN_FEATURE:
                // nothing to do
                break;

            default:
                break;
        }
    }

    /**
     * Initializes the features object from json
     */
    public static void initialize(Context context, JSONObject json) {
        // Replaces any existing instance, using the given context. A null or empty json is ignored
        // and leaves the current instance, or none, in place.
        synchronized (Features.class) {
            if (json != null && json.length() != 0) {
                sInstance = new Features(context, json);
            }
        }
    }

    /**
     * Clears all feature flags and settings.
     */
    public void clear() {
        Logger.info(LOG_TAG, "Clear stored Feature flags, PID: " + Process.myPid());
        mContext.getSharedPreferences(FILENAME_FEATURE_FLAGS, Context.MODE_MULTI_PROCESS)
                .edit().clear().apply();

        if (mFeatureMap != null) {
            mFeatureMap.clear();
            mFeatureMap = null;
        }
    }

    /**
     * Pulls an integer feature flags value.
     * @return a feature flags value
     */
    public int get(String featureId, String Id) {
        int flag = getFlag(featureId, Id);
        if (flag < 0) {
            Logger.info(LOG_TAG, "Error reading feature flag, reason code: " + flag);
            handleError(flag);
        }
        return flag;
    }

    /**
     * Returns the value of a feature flags to check if it is enabled.
     * @return true if feature bit is enabled, false if not enabled.
     */
    public boolean isEnabled(String featureId, String Id) {
        // Error codes are negative, so they read as disabled, as does an absent feature (0).
        int flag = getFlag(featureId, Id);
        if (flag < 0) {
            Logger.info(LOG_TAG, "Error reading feature flag, reason code: " + flag);
            handleError(flag);
        }

        //  Return true if !(flag <=0)
        return flag > 0;
    }

    /**
     * True only when the stored value equals value exactly, for flags that carry one of several
     * variants.
     */
    public boolean isEnabled(String featureId, String Id, int value) {
        int flag = getFlag(featureId, Id);

        if (flag < 0) {
            Logger.info(LOG_TAG, "Error reading feature flag, reason code: " + flag);
            handleError(flag);
        }

        //  Return true if Integer.valueOf(value) == flag
        return flag == value;
    }

    public boolean isEnabledForActiveCircle(String featureId) {
        boolean isEnabled = false;
        String circleId = CircleManager.getInstance(mContext).getActiveCircleId();
        // Only null is rejected here; an empty id is passed on to the lookup.
        if (circleId != null) {
            isEnabled = isEnabled(featureId, circleId);
        } else {
            Logger.error(LOG_TAG, "isEnabledForActiveCircle() activeCircleId is null");
        }
        return isEnabled;
    }

    public boolean isActivityDetectionEnabled() {
        // Calls getFlag directly, so errors are not handled and no fetch is forced. A null circle
        // id is looked up like any other key. Only a value of exactly 1 enables detection.
        final int value = getFlag(FEATURE_ID_ACTIVITY_DETECTION, CircleManager.getInstance(mContext).getActiveCircleId());
        Logger.info(LOG_TAG, "isActivityDetectionEnabled, flag = " + value);
        return value == FLAG_FEATURE_ACTIVITY_DETECTION_ENABLED;
    }

    @Override
    public String toString() {
        if (mFeatureMap == null) {
            return "Null Feature Map";
        } else {
            return "Size=" + mFeatureMap.size() + " :" + mFeatureMap.toString();
        }
    }

    /**
     * Call this method to trigger an update from the server.
     * The operation is asynchronous, no callbacks are provided, local store is updated.
     */
    public void update(boolean forceUpdate) {
        Logger.info(LOG_TAG, "Check for updates...");
        if (mUpdateInProgress == false) {
            SharedPreferences preferences = mContext.getSharedPreferences(FILENAME_FEATURE_FLAGS, Context.MODE_MULTI_PROCESS);
            long now = System.currentTimeMillis();
            long lastTimeUpdated = preferences.getLong(PREF_LAST_UPDATED, 0);

            // Check every 6 hours
            if (forceUpdate || ((now - lastTimeUpdated) > API_CHECK_INTERVAL)) {
                mUpdateInProgress = true;

                // Fire off an update
                Logger.info(LOG_TAG, "Updating Feature flags from API...");
                new UpdateFeaturesTask().execute();
            }
        }
    }

    /**
     * Flags of a single feature, keyed by id.
     */
    static class Feature {
        /**
         * Maps each key, looked up by circle id in Features, to an integer flag. Entries that
         * JSONObject.getInt cannot read as an int are skipped.
         */
        public HashMap<String, Integer> mFlagsMap = new HashMap<String, Integer>();

        public Feature(JSONObject json) {

            Iterator<String> keys = json.keys();

            while(keys.hasNext()) {
                String keyName = keys.next();
                int value;
                try {
                    value = json.getInt(keyName);
                } catch (JSONException e) {
                    Logger.error(Features.LOG_TAG, "Error, in parsing json for a feature flag: " + e.toString());
                    continue;
                }
                mFlagsMap.put(keyName, value);
            }
        }

        /**
         * Returns -3 when the key is missing, and -2 only if the public map has been set to null.
         */
        public int getFlag(String flag) {
            int flagValue = 0;

            if (mFlagsMap != null) {
                Integer value = mFlagsMap.get(flag);

                if (value == null) {
                    flagValue = Features.ERROR_NO_CIRCLE_ID_IN_FEATURE;
                } else {
                    flagValue = value.intValue();
                }

            } else {
                // No flags map, feature is not initialized
                Logger.error(Features.LOG_TAG, "Feature not initialized!");
                flagValue = Features.ERROR_FEATURE_NOT_INITIALIZED;
            }

            return flagValue;
        }

        // raw version of flags
        public boolean hasFlag(int flag) {

            // No flags, feature not initialized
            if (mFlagsMap == null) {
                return false;
            }

            // Look for the flag, traverse all the map values
            for (int i : mFlagsMap.values()) {
                if (i == flag) {
                    return true;
                }
            }

            // Flag not found
            return false;
        }

        @Override
        public String toString() {
            if (mFlagsMap == null) {
                return "Null MapFlags";
            }
            return mFlagsMap.toString();
        }
    }

    /**
     * Async task that fetches the feature flags from the API.
     */
    class UpdateFeaturesTask extends AsyncTask<Void,Void,JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            ApiResponse response = null;
            JSONObject responseJson = null;
            Logger.info(Features.LOG_TAG, "getFromApi url: " + Features.BASE_URL);
            try {
                if (User.isAuthenticated(mContext)) { // skip if not auth'd
                    response = ApiRequest.get(mContext, Features.BASE_URL);
                } else {
                    Logger.info(Features.LOG_TAG, "Not authenticated. Skipping...");
                }

            } catch (IOException e) {
                // ignore error, fail silently...
            } catch (JSONException e) {
                // ignore error, fail silently...
            }

            if (response != null && response.status == ResponseStatus.OK) {
                Logger.info(Features.LOG_TAG, "Response: " + response.body.toString());
                responseJson = response.body;
            } else {
                Logger.error(Features.LOG_TAG, "Error, Bad response");
            }

            return responseJson;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if (result != null) {
                fromJson(result);
            }

            // Reset flags
            mUpdateInProgress = false;
            Logger.info(Features.LOG_TAG, "update completed!");
        }
    }
}
