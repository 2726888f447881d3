/*
 * Fetches the version of the user's to-do lists and each list's last-changed value from one
 * endpoint. Network errors, JSON errors and status codes that are not a success all become
 * ApiException. No member assigns the fields; get fills them by parsing the response body.
 */
package com.miritec.android.models.gson;

import android.content.Context;

import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The server's version of the user's to-do lists and when each list last changed:
 * {"version","lists":[{"id","updated"}]}.
 */
public class ToDoVersionInfo {
    private static final String VERSION_URL = "https://api.example/v3/lists/version";

    /**
     * One entry of lists; updated holds the raw number the server sends.
     */
    public static class ToDoListVersionInfo {
        private String id;
        private long updated;

        public String getId() {
            return id;
        }

        public long getUpdated() {
            return updated;
        }
    }

    private String version;
    private List<ToDoListVersionInfo> lists;

    public static ToDoVersionInfo get(Context context) throws ApiException {
        ApiResponse response;
        try {
            response = ApiClient.get(context, VERSION_URL);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
        return ApiClient.getInstance().fromJson(response.body.toString(), ToDoVersionInfo.class);
    }

    public String getVersion() {
        return version;
    }

    public List<ToDoListVersionInfo> getLists() {
        // A response without lists gives a fresh empty list, so callers can iterate without a null
        // check, but items added to that list are not kept.
        return lists == null ? new ArrayList<ToDoListVersionInfo>() : lists;
    }
}
