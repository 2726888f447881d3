package com.miritec.android.network.api;

import com.miritec.android.utils.ResponseStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server answer: its HTTP status and its JSON body (an object in json and body, an array in
 * jsonArray).
 */
public class ApiResponse {
    public final ResponseStatus status;
    public final int statusCode;
    public final String message;
    public final JSONObject json;
    public final JSONObject body;
    public final JSONArray jsonArray;

    /**
     * A body that isn't JSON is kept only as the message.
     *
     * @throws JSONException when a body that looks like JSON doesn't parse
     */
    public ApiResponse(int statusCode, String statusMessage, String text) throws JSONException {
        this.statusCode = statusCode;
        this.status = ResponseStatus.fromCode(statusCode);
        String trimmed = text == null ? "" : text.trim();
        JSONObject object = null;
        JSONArray array = null;
        String msg = statusMessage;
        if (trimmed.startsWith("{")) {
            object = new JSONObject(trimmed);
            msg = object.optString("errorMessage", object.optString("message", statusMessage));
        } else if (trimmed.startsWith("[")) {
            array = new JSONArray(trimmed);
        } else if (trimmed.length() > 0 && (statusCode < 200 || statusCode >= 300)) {
            msg = trimmed;
        }
        this.json = object == null ? new JSONObject() : object;
        this.body = this.json;
        this.jsonArray = array;
        this.message = msg;
    }
}
