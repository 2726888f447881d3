/*
 * Fetches and saves one to-do list's per-user settings over the lists API. get builds the URL from
 * the list id, turns network and JSON errors into ApiException, rejects any status that is not a
 * success with the server's code and message, and parses the body into this class. save follows
 * the same path with a PUT of the two flags.
 */
package com.miritec.android.models.gson;

import android.content.Context;

import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The user's own settings for a to-do list: {"id","listId","receiveNotifs","visible"}.
 */
public class ToDoListSettings {
    private static final String SETTINGS_URL = "https://api.example/v3/lists/%s/settings";

    private String id;
    private String listId;
    private boolean receiveNotifs;
    private boolean visible;

    public ToDoListSettings(String id, String listId, boolean receiveNotifs, boolean visible) {
        this.id = id;
        this.listId = listId;
        this.receiveNotifs = receiveNotifs;
        this.visible = visible;
    }

    public static ToDoListSettings get(Context context, String listId) throws ApiException {
        ApiResponse response;
        try {
            response = ApiClient.get(context, String.format(SETTINGS_URL, listId));
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
        // The body is parsed by field name, so its keys must match id, listId, receiveNotifs and
        // visible.
        return ApiClient.getInstance().fromJson(response.body.toString(), ToDoListSettings.class);
    }

    /**
     * Saves the settings; true once the server has them.
     */
    public boolean save(Context context) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        // The flags are sent as "1" or "0" strings; id is not sent, and only listId picks the
        // target.
        params.put("receiveNotifs", receiveNotifs ? "1" : "0");
        params.put("visible", visible ? "1" : "0");
        ApiResponse response;
        try {
            response = ApiClient.put(context, String.format(SETTINGS_URL, listId), params);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
        // Never returns false: any failure throws ApiException instead.
        return true;
    }

    public boolean isReceiveNotifs() {
        return receiveNotifs;
    }

    public boolean isVisible() {
        return visible;
    }
}
