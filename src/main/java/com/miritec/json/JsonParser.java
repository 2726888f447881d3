package com.miritec.json;

import com.miritec.android.network.api.client.ApiClient;

/**
 * Reads JSON text into the app's models with the app's Gson.
 */
public class JsonParser {
    public <T> T fromJson(String json, Class<T> classOfT) {
        return ApiClient.getInstance().fromJson(json, classOfT);
    }
}
