/*
 * Holds one member's email, SMS and push alert flags for a circle, and loads and saves them
 * through the circle preferences endpoint. get looks in a static per-circle cache under a lock and
 * calls getFromApi on a miss; if that fetch fails it returns a fresh object with every flag true.
 * saveToApi removes the circle's cache entry before posting one changed flag, so the next get
 * fetches again, and it returns the object parsed from the reply without caching it. Instances
 * travel as Parcelables, with the id and flags written and read in one fixed order.
 */
package com.miritec.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CirclesAlertPreferencesManager implements Parcelable {

    /**
     * Static cache keyed by circle id. Every access synchronizes on this map.
     */
    private static final HashMap<String, CirclesAlertPreferencesManager> mCirclesAlertPreferences = new HashMap<String, CirclesAlertPreferencesManager>();

    private static final String LOG_TAG = "CirclesAlertPreferencesManager";

    public String id;
    public static final String EMAIL_PARAM = "email";
    /**
     * Each flag starts true, so an object from the no-arg constructor has every channel enabled.
     */
    public boolean sendEmail = true;
    public static final String SMS_PARAM = "sms";
    public boolean sendSMS = true;
    public static final String PUSH_PARAM = "push";
    public boolean sendPush = true;

    /**
     * Reads the id and then the three flags in the order writeToParcel writes them. Any positive
     * int counts as true, so 1 becomes true and 0 false. Changing the order in one method without
     * the other would shift the fields.
     */
    public CirclesAlertPreferencesManager(Parcel in) {
        id = in.readString();
        sendEmail = in.readInt() > 0;
        sendSMS = in.readInt() > 0;
        sendPush = in.readInt() > 0;
    }

    public CirclesAlertPreferencesManager() {
    }

    public CirclesAlertPreferencesManager(String id, boolean sendEmail, boolean sendSMS, boolean sendPush) {
        this.id = id;
        this.sendEmail = sendEmail;
        this.sendSMS = sendSMS;
        this.sendPush = sendPush;
    }

    /**
     * The email key is required: getInt throws JSONException when it is missing or cannot be read
     * as a number. optInt turns a missing sms or push key into 0, which makes that flag false.
     * Only the value 1 counts as enabled, so {"email":2} gives sendEmail false.
     */
    public CirclesAlertPreferencesManager(JSONObject json, String circleId) throws JSONException {
        this.id = circleId;
        sendEmail = json.getInt(EMAIL_PARAM) == 1;
        sendSMS = json.optInt(SMS_PARAM) == 1;
        sendPush = json.optInt(PUSH_PARAM) == 1;
    }

    /**
     * Never returns null. The cache lock is held during the network fetch, so concurrent callers
     * for any circle wait for that fetch to finish.
     */
    public static CirclesAlertPreferencesManager get(Context context, String circleId) {
        DisplayUtils.init();
        CirclesAlertPreferencesManager calerts = null;
        synchronized (mCirclesAlertPreferences) {
            if (!mCirclesAlertPreferences.containsKey(circleId)) {
                try {
                    calerts = getFromApi(context, circleId);
                    // Only a fetched answer is cached, so a failure is fetched again next time.
                    mCirclesAlertPreferences.put(circleId, calerts);
                } catch (ApiException e) {
                    // fall back to the defaults below
                }
            } else {
                calerts = mCirclesAlertPreferences.get(circleId);
            }
        }
        if (calerts == null) {
            calerts = new CirclesAlertPreferencesManager();
        }

        return calerts;
    }

    /**
     * Parses the body only when the status is exactly OK. Any other status becomes an ApiException
     * with that status and message, and I/O or JSON failures are rethrown as ApiException with
     * their message, so callers handle a single exception type.
     */
    public static CirclesAlertPreferencesManager getFromApi(Context context, String circleId)
            throws ApiException {
        String url = "https://api.example/v3/circles/" + circleId + "/member/preferences";
        try {
            ApiResponse response = ApiClient.get(context, url);
            if (response.status == HttpStatusUtils.OK) {
                return new CirclesAlertPreferencesManager(response.json, circleId);
            }
            throw new ApiException(response.status,
                    response.message);
        } catch (IOException e) {
            throw new ApiException(e.getLocalizedMessage());
        } catch (JSONException e) {
            throw new ApiException(e.getLocalizedMessage());
        }

    }

    /**
     * Posts a single form field named by param, with "1" for true and "0" for false; for example
     * (SMS_PARAM, false) posts sms=0. The cache entry is removed before the post, so it is gone
     * even if the post fails.
     */
    public static CirclesAlertPreferencesManager saveToApi(Context context, String circleId,
            final String param, boolean value) throws ApiException {
        synchronized (mCirclesAlertPreferences) {
            mCirclesAlertPreferences.remove(circleId);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(param, value ? "1" : "0");

        String url = "https://api.example/v3/circles/" + circleId + "/member/preferences";
        ApiResponse response;
        try {
            response = ApiClient.post(context, url, params);
            // Any success status is accepted here, whereas getFromApi requires exactly OK.
            if (!HttpStatusUtils.isSuccess(response.status)) {
                throw new ApiException(response.status, response.message);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

        // The reply body is read as the full preference set. A body without an email key fails
        // here and is reported with the status of the otherwise successful call.
        try {
            return new CirclesAlertPreferencesManager(response.json, circleId);
        } catch (JSONException e) {
            throw new ApiException(response.status, e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(sendEmail ? 1 : 0);
        out.writeInt(sendSMS ? 1 : 0);
        out.writeInt(sendPush ? 1 : 0);
    }

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<CirclesAlertPreferencesManager> CREATOR
            = new Parcelable.Creator<CirclesAlertPreferencesManager>() {
        @Override
        public CirclesAlertPreferencesManager createFromParcel(Parcel in) {
            return new CirclesAlertPreferencesManager(in);
        }

        @Override
        public CirclesAlertPreferencesManager[] newArray(int size) {
            return new CirclesAlertPreferencesManager[size];
        }
    };
}
