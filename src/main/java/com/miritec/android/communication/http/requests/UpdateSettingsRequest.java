package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.network.api.requests.ApiRequest;

/**
 * Saves the user's settings (settings[fire], settings[crime] ...) to the user's record.
 */
public class UpdateSettingsRequest extends ApiRequest {
    public UpdateSettingsRequest(Context context) {
        super(context);
    }
}
