/*
 * Sends one form as a PUT to the URL from getUrl, which subclasses can override to change the
 * target record, and turns I/O and JSON errors and any non-success status into ApiException.
 */
package com.miritec.android.network.api.requests;

import android.content.Context;

import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * A change to the signed-in user's account: send() puts the form to the user's own record.
 */
public class ApiRequest {
    public static final String USER_URL = "https://api.example/v3/users/me";

    protected final Context mContext;

    public ApiRequest(Context context) {
        mContext = context;
    }

    /**
     * Unlike send, passes the response back whatever its status.
     */
    public static ApiResponse get(Context context, String url) throws IOException, JSONException {
        return ApiClient.get(context, url);
    }

    protected String getUrl() {
        return USER_URL;
    }

    public void send(Map<String, String> params) throws ApiException {
        ApiResponse response;
        try {
            response = ApiClient.put(mContext, getUrl(), params);
        } catch (IOException e) {
            throw new ApiException(mContext, e);
        } catch (JSONException e) {
            throw new ApiException(mContext, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            // The message is the body's errorMessage or message when the body is a JSON object,
            // else the HTTP reason or the plain error text.
            throw new ApiException(response.statusCode, response.message);
        }
    }
}
