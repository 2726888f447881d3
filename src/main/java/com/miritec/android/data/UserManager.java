/*
 * Keeps the signed-in account in one preferences file. The token is read from storage on every
 * call, while the user record is cached in mUser after its first read. signIn stores both,
 * registers the account with the to-dos authenticator and broadcasts INITIALIZED; clear undoes
 * this and broadcasts UNAUTHENTICATED. The static helpers make blocking server calls and turn
 * transport errors or failed statuses into ApiException. The referral helpers store an id and the
 * last result, so each new result is reported once.
 */
package com.miritec.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.miritec.android.models.gson.User;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.state.StateChangeMatcher;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;
import com.miritec.todos.ToDosAuthenticatorService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The signed-in user on this device: the access token and the user's record, kept in the app's
 * preferences.
 */
public class UserManager {
    private static final String LOG_TAG = "UserManager";
    private static final String PREFS = "com.miritec.android.User";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_USER = "user_json";
    private static final String KEY_REFERRAL_ID = "referral_id";
    private static final String KEY_REFERRED_RESULT = "referred_result";
    public static final String USER_URL = "https://api.example/v3/users/me";
    private static final String VERIFY_PASSWORD_URL = "https://api.example/v3/users/password/verify";
    private static final String VERIFY_PARTNER_URL = "https://api.example/v3/users/partner/verify";

    private static UserManager sInstance;

    private final Context mContext;
    /**
     * This is a lazily filled copy of the stored record, set directly by saveUser and nulled by
     * clear.
     */
    private User mUser;

    private UserManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UserManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserManager(context);
        }
        return sInstance;
    }

    public static UserManager get(Context context) {
        return getInstance(context);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The token is not cached, so a clear() takes effect for the next call at once.
     */
    public String getAccessToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    /**
     * Keeps the signed-in user and the token the server gave for them.
     */
    public synchronized void signIn(String accessToken, User user) {
        // The user must be non-null, since its id is needed for the authenticator account. The
        // token is stored before the record, and the INITIALIZED broadcast goes out only after
        // both are in place.
        prefs().edit().putString(KEY_TOKEN, accessToken).apply();
        saveUser(user);
        ToDosAuthenticatorService.addAccount(mContext, user.getId());
        StateChangeMatcher.broadcast(mContext, StateChangeMatcher.INITIALIZED);
    }

    public synchronized void saveUser(User user) {
        mUser = user;
        // mUser is set before the write, so getUser returns the new record even before the
        // asynchronous apply finishes.
        prefs().edit().putString(KEY_USER, ApiClient.getInstance().toJson(user)).apply();
    }

    public synchronized User getUser() {
        // While nothing is stored, mUser stays null and every call reads storage again.
        if (mUser == null) {
            String json = prefs().getString(KEY_USER, null);
            mUser = json == null ? null : ApiClient.getInstance().fromJson(json, User.class);
        }
        return mUser;
    }

    public User getCurrentUser() {
        return getUser();
    }

    public User getActiveUser() {
        return getUser();
    }

    public String getUserId() {
        User user = getUser();
        return user == null ? null : user.getId();
    }

    public String getActiveUserId() {
        return getUserId();
    }

    /**
     * The signed-in user's id as a circle member.
     */
    public String getActiveMemberId() {
        return getUserId();
    }

    /**
     * Reads the user's record from the server again; a failure leaves the kept one.
     */
    public void refreshUser() {
        try {
            // This is a blocking call. A non-success status keeps the stored record with nothing
            // logged, while transport or JSON errors are only logged.
            ApiResponse response = ApiClient.get(mContext, USER_URL);
            if (HttpStatusUtils.isSuccess(response.statusCode)) {
                saveUser(ApiClient.getInstance().fromJson(response.body.toString(), User.class));
            }
        } catch (IOException | JSONException e) {
            Logger.warn(LOG_TAG, "Cannot refresh user: " + e);
        }
    }

    /**
     * Forgets the user and the token on this device.
     */
    public synchronized void clear() {
        // The id is read before mUser is nulled because the authenticator account is removed by
        // that id.
        if (getUserId() != null) {
            ToDosAuthenticatorService.removeAccount(mContext, getUserId());
        }
        mUser = null;
        // Clearing the whole file also drops the stored referral id and result.
        prefs().edit().clear().apply();
        StateChangeMatcher.broadcast(mContext, StateChangeMatcher.UNAUTHENTICATED);
    }

    /**
     * Deletes the user's account on the server (with the reason the user gave, if any), then the
     * user's data on this device.
     */
    public static void deleteLocalData(Context context, String reason) throws ApiException {
        ApiResponse response;
        try {
            // The reason is URI-encoded into the query; for example, "moving away" is sent as
            // reason=moving%20away.
            response = ApiClient.delete(context, reason == null ? USER_URL : USER_URL + "?reason=" + Uri.encode(reason));
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
        // Local circles and then the user are cleared only after the server confirmed the
        // deletion. Any failure throws earlier and leaves local data as it was.
        CircleManager.getInstance(context).clear();
        getInstance(context).clear();
    }

    /**
     * Whether the password is the signed-in user's.
     */
    public static boolean verifyPassword(Context context, String username, String password) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        ApiResponse response;
        try {
            response = ApiClient.post(context, VERIFY_PASSWORD_URL, params);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
        // A body without "valid" yields false.
        return response.body.optBoolean("valid");
    }

    /**
     * Whether the partner's credentials (from the partner sign-in) are the signed-in user's.
     */
    public static boolean verifyPartnerCredentials(Context context, String username, String partnerUserId,
            String accessToken, String refreshToken, long tokenExpiry) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("partnerUserId", partnerUserId);
        params.put("accessToken", accessToken);
        params.put("refreshToken", refreshToken);
        // The expiry is sent as its decimal string.
        params.put("tokenExpiry", String.valueOf(tokenExpiry));
        ApiResponse response;
        try {
            response = ApiClient.post(context, VERIFY_PARTNER_URL, params);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
        return response.body.optBoolean("valid");
    }

    /**
     * Remembers the referral an install came from and how far it got.
     */
    public static void recordReferral(Context context, String referralId, User.ReferredResult result) {
        // The id is stored before recording, so the following call finds it.
        getInstance(context).prefs().edit().putString(KEY_REFERRAL_ID, referralId).apply();
        recordReferral(context, result);
    }

    /**
     * Records how far the remembered referral got; without one nothing is recorded.
     */
    public static void recordReferral(Context context, User.ReferredResult result) {
        SharedPreferences prefs = getInstance(context).prefs();
        String referralId = prefs.getString(KEY_REFERRAL_ID, null);
        // A result is recorded only when a referral id is stored and the result differs from the
        // last stored one. For example, reporting INSTALLED twice tracks only once. The result
        // must be non-null.
        if (!TextUtils.isEmpty(referralId) && !result.name().equals(prefs.getString(KEY_REFERRED_RESULT, null))) {
            setReferredResult(context, result);
            Analytics.trackEvent("referral", "id", referralId, "result", result.name());
        }
    }

    public static void setReferredResult(Context context, User.ReferredResult result) {
        // This stores the result without tracking it, so a later recordReferral with the same
        // result does nothing.
        getInstance(context).prefs().edit().putString(KEY_REFERRED_RESULT, result.name()).apply();
    }
}
