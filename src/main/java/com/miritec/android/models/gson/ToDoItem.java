package com.miritec.android.models.gson;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class ToDoItem {

    /**
     * Form parameter names sent by save; JSON_TAG_ITEMS also names the wrapper object that
     * fromPostResponse reads.
     */
    public static final String JSON_TAG_ID = "id";
    public static final String JSON_TAG_CLIENT_ID = "clientId";
    public static final String JSON_TAG_TITLE = "title";
    public static final String JSON_TAG_CREATED = "created";
    public static final String JSON_TAG_UPDATED = "updated";
    public static final String JSON_TAG_COMPLETED = "completed";
    public static final String JSON_TAG_COMPLETED_BY = "completedBy";
    public static final String JSON_TAG_COMPLETED_TIME = "completedTime";
    public static final String JSON_TAG_ITEMS = "items";
    public static final String JSON_TAG_ITEM = "item";

    /**
     * The presence of this server-assigned id is what isSynced tests, so it picks update or create
     * in save and decides whether delete sends anything.
     */
    private String id;
    private String clientId; // temp client Id for non synced items
    private String title;
    private long created;
    private long updated;
    private boolean completed;
    private String completedBy;
    private long completedTime;

    /**
     * Each pattern has one %s, filled with the item id or with the id of the list that a new item
     * goes into.
     */
    private static final String SPECIFIC_ITEM_URL = "https://api.example/v3/lists/listItems/%s";
    private static final String SPECIFIC_LIST_ITEMS_URL = "https://api.example/v3/lists/%s/listItems";


    private static final String LOG_TAG = "ToDoItem";

    /**
     * Builds a local item with no id, so save creates it and delete returns false on it.
     */
    public ToDoItem(String title, long created, long updated) {
        setTitle(title);
        setCreated(created);
        setUpdated(updated);
    }

    /**
     * Wraps an existing server id, which is enough for delete; the other fields keep their
     * defaults of null, 0 and false.
     */
    public ToDoItem(String id) {
        setId(id);
    }

    public static ToDoItem fromPostResponse(JSONObject response) throws JSONException
    {
        // the response holds a single item under "items", keyed by its id
        JSONObject obj = response.getJSONObject(JSON_TAG_ITEMS);

        Iterator<String> keysIterator = obj.keys();
        String key = keysIterator.next();
        return ApiClient.getInstance().fromJson(obj.get(key).toString(), ToDoItem.class);
    }

    private boolean isSynced() {
        return getId() != null;
    }

    /**
     * Returns false without a request for an unsynced item, and true once the server answers with
     * a success status; other statuses and request failures surface as ApiException.
     */
    @SneakyThrows
    public boolean delete(Context context) throws ApiException {
        if (!isSynced()) {
            Log.e(LOG_TAG, "List not synced to server. Ignoring delete request");
            return false;
        }
        String url = String.format(SPECIFIC_ITEM_URL, getId());

        ApiResponse response;
        try {
            response = ApiClient.delete(context, url);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }

        return true;
    }

    /**
     * Saves item to the server, updating it if it has an id or creating it in the given list
     * otherwise. Returns the item parsed from the server response.
     *
     * @throws ApiException
     */
    @SneakyThrows
    public ToDoItem save(Context context, String listItemId) throws ApiException {

        // An unsynced item needs the target list id: id null and listItemId "L1" posts to the
        // list-items URL for L1. When the item has an id, listItemId is ignored.
        String url;
        if (isSynced()) {
            url = String.format(SPECIFIC_ITEM_URL, getId());
        } else {
            if (TextUtils.isEmpty(listItemId))
                throw new ApiException("Cant save without listId or itemId");
            url = String.format(SPECIFIC_LIST_ITEMS_URL, listItemId);
        }

        // At most one identity key is sent: the id if non-empty, else the clientId if non-empty,
        // else neither.
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(getId()))
            params.put(JSON_TAG_ID, getId());
        else if (!(TextUtils.isEmpty(getClientId())))
            params.put(JSON_TAG_CLIENT_ID, getClientId());

        params.put(JSON_TAG_TITLE, getTitle());
        params.put(JSON_TAG_CREATED, Long.toString(getCreated()));
        params.put(JSON_TAG_UPDATED, Long.toString(getUpdated()));
        // Completion goes as "1" or "0"; for an open item the request carries completedBy null and
        // completedTime "0" in place of any earlier values.
        if (isCompleted()) {
            params.put(JSON_TAG_COMPLETED, "1");
            params.put(JSON_TAG_COMPLETED_BY, getCompletedBy());
            params.put(JSON_TAG_COMPLETED_TIME, Long.toString(getCompletedTime()));
        } else {
            params.put(JSON_TAG_COMPLETED, "0");
            params.put(JSON_TAG_COMPLETED_BY, null);
            params.put(JSON_TAG_COMPLETED_TIME, Long.toString(0));
        }

        Log.d(LOG_TAG, params.toString());

        ApiResponse response;
        try {
            if (isSynced()) {
                response = ApiClient.update(context, url, params);
            } else {
                response = ApiClient.create(context, url, params);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

        // The result is a fresh object built from the response, and this instance is not modified,
        // so callers must keep the returned item to get the server id.
        if (HttpStatusUtils.isSuccess(response.statusCode)) {
            try {
                ToDoItem res = ToDoItem.fromPostResponse(response.body);
                Log.d(LOG_TAG, res.toString());
                return res;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON parsing error when saving a ToDo list");
                throw new ApiException(context, e);
            }
        } else {
            throw new ApiException(response.statusCode, response.message);
        }

    }


    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getCompletedBy() {
        return completedBy;
    }

    /**
     * Sets all three completion fields together; save sends the completer and time only while
     * completed is true.
     */
    public void setCompleted(boolean completed, String user, long timestamp) {
        setCompleted(completed);
        setCompletedBy(user);
        setCompletedTime(timestamp);
        Log.d(LOG_TAG, "marking item completed " + completed + " by " + user);
    }

    public void setCompletedBy(String completedBy) {
        this.completedBy = completedBy;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    /**
     * Debug text used by the save logging; the completer appears only for completed items.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: ").append(getId())
                .append(" text: ").append(getTitle())
                .append(" cr: ").append(getCreated())
                .append(" upd: ").append(getUpdated())
                .append(" done: ").append(isCompleted());
        if (isCompleted()) {
            sb.append(" by ").append(getCompletedBy());
        }
        return sb.toString();
    }

}
