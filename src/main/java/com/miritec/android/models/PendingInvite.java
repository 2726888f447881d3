/*
 * Represents a circle invitation waiting for the current user, fetched from the pending-invites
 * endpoint and answered with accept or decline. fromJSON reads the inviter, the invite and the
 * circle from three nested objects. fromJSONArray applies fromJSON to each element of the list
 * that getInvitesFromApi fetches. accept and decline post the invite's secret to a URL built from
 * its id; after a successful accept the code calls UpdateService.requestAllCircles and
 * Features.update. Network, status and JSON failures all reach callers as ApiException, and two
 * invites are equal when their ids match.
 */
package com.miritec.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Features;
import com.miritec.android.services.UpdateService;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingInvite implements Parcelable {

    private static final String LOG_TAG = "PendingInvite";

    public static final String INVITES_PENDING_URL = "https://api.example/v3/users/invites/pending";
    public static final String DECLINE_URL = "https://api.example/v3/invites/%s/decline";
    public static final String ACCEPT_URL = "https://api.example/v3/invites/%s/accept";

    private String mInviteeFirstName;
    private String mInviteeLastName;
    private String mInvitedByFirstName;
    private String mInvitedByLastName;
    private String mInviteeEmail;
    private String mInviteePhone;
    private String mId;
    private String mSecret;
    private Circle mCircle;

    /**
     * Private, so instances are created only by fromJSON or the Parcel constructor.
     */
    private PendingInvite() {
    }

    /**
     * Field order must match writeToParcel: id, invitee first and last name, email, phone, inviter
     * first and last name, circle, then secret. The circle is read with this class's class loader.
     */
    public PendingInvite(Parcel in) {
        mId = in.readString();
        mInviteeFirstName = in.readString();
        mInviteeLastName = in.readString();
        mInviteeEmail = in.readString();
        mInviteePhone = in.readString();
        mInvitedByFirstName = in.readString();
        mInvitedByLastName = in.readString();
        mCircle = in.readParcelable(getClass().getClassLoader());
        mSecret = in.readString();
    }

    /**
     * invitedBy, invite and circle must all be present, and so must the invite's udid, secret and
     * firstName; otherwise getJSONObject or getString throws JSONException. The other names and
     * contact fields use optString, which gives an empty string when the key is missing. The udid
     * becomes mId, which is used for equality and for the accept and decline URLs.
     */
    public static PendingInvite fromJSON(JSONObject json) throws JSONException {
        PendingInvite i = new PendingInvite();

        JSONObject by = json.getJSONObject("invitedBy");
        i.mInvitedByFirstName = by.optString("firstName");
        i.mInvitedByLastName = by.optString("lastName");

        JSONObject invite = json.getJSONObject("invite");
        i.mId = invite.getString("udid");
        i.mSecret = invite.getString("secret");
        i.mInviteeFirstName = invite.getString("firstName");
        i.mInviteeLastName = invite.optString("lastName");
        i.mInviteePhone = invite.optString("phone");
        i.mInviteeEmail = invite.optString("email");

        i.mCircle = Circle.fromJson(json.getJSONObject("circle"));

        return i;
    }

    /**
     * The list is presized to the array length. One malformed element aborts the whole call with
     * JSONException; it is not skipped.
     */
    public static ArrayList<PendingInvite> fromJSONArray(JSONArray array) throws JSONException {
        ArrayList<PendingInvite> ret = new ArrayList<PendingInvite>(array.length());
        for (int i = 0; i < array.length(); i++) {
            ret.add(PendingInvite.fromJSON(array.getJSONObject(i)));
        }
        return ret;
    }

    /**
     * On a success status the body is read from response.jsonArray as an array of invite objects.
     * A failing status is rethrown with its status and message, and I/O and JSON errors are logged
     * before being wrapped.
     */
    public static ArrayList<PendingInvite> getInvitesFromApi(Context context) throws ApiException {
        try {
            ApiResponse response = ApiClient.get(context, INVITES_PENDING_URL);
            if (HttpStatusUtils.isSuccess(response.status)) {
                return fromJSONArray(response.jsonArray);
            } else {
                throw new ApiException(response.status, response.message);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not contact ExampleService", e);
            throw new ApiException(context, e);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Problem", e);
            throw new ApiException(context, e);
        }
    }

    /**
     * mId fills the %s in ACCEPT_URL and the invite's secret is sent as the "secret" field. The
     * circle and features refreshes run only on a success status, before the method returns.
     */
    public void accept(Context context) throws ApiException {
        String url = String.format(ACCEPT_URL, mId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("secret", mSecret);
        try {
            ApiResponse response = ApiClient.post(context, url, params);
            if (HttpStatusUtils.isSuccess(response.status)) {
                UpdateService.requestAllCircles(context);
                Features.getInstance(context).update(true);
            } else {
                throw new ApiException(response.status, response.message);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not connect", e);
            throw new ApiException(context, e);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Unexpected response", e);
            throw new ApiException(context, e);
        }
    }

    /**
     * Posts the same secret to the decline URL. A success status returns with no further calls;
     * any other status becomes an ApiException.
     */
    public void decline(Context context) throws ApiException {
        String url = String.format(DECLINE_URL, mId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("secret", mSecret);
        try {
            ApiResponse response = ApiClient.post(context, url, params);
            if (HttpStatusUtils.isSuccess(response.status)) {
            } else {
                throw new ApiException(response.status, response.message);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not connect", e);
            throw new ApiException(context, e);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Unexpected response", e);
            throw new ApiException(context, e);
        }
    }

    public String getInviteeFirstName() {
        return mInviteeFirstName;
    }

    public String getInviteeLastName() {
        return mInviteeLastName;
    }

    public String getInvitedByFirstName() {
        return mInvitedByFirstName;
    }

    public String getInvitedByLastName() {
        return mInvitedByLastName;
    }

    public String getInviteeEmail() {
        return mInviteeEmail;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns the same value as getId.
     */
    public String getInviteId() {
        return mId;
    }

    public Circle getCircle() {
        return mCircle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mInviteeFirstName);
        out.writeString(mInviteeLastName);
        out.writeString(mInviteeEmail);
        out.writeString(mInviteePhone);
        out.writeString(mInvitedByFirstName);
        out.writeString(mInvitedByLastName);
        out.writeParcelable(mCircle, 0);
        out.writeString(mSecret);
    }

    public static final Parcelable.Creator<PendingInvite> CREATOR
            = new Parcelable.Creator<PendingInvite>() {
        @Override
        public PendingInvite createFromParcel(Parcel in) {
            return new PendingInvite(in);
        }

        @Override
        public PendingInvite[] newArray(int size) {
            return new PendingInvite[size];
        }
    };

    /**
     * Compares only the ids, using String.equals on this invite's id, so two invites with
     * different names or circles but the same id are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PendingInvite && getId().equals(((PendingInvite) o).getId());
    }
}
