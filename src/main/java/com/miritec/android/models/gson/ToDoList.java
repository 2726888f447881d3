/*
 * Models a to-do list with its sharing relationships and item ids, and syncs it with the server.
 * parseJSONToDoList does the parsing: fromServerResponse uses it for replies holding one list, and
 * getLists uses it for a map of lists keyed by id. save creates the list at the base URL, or
 * updates it at its own URL when it has an id. It sends the fields as string form parameters and
 * returns a newly parsed list without changing this one. Relationships are kept in a map under the
 * single key circle, which addRelationship and excludeUser build on first use and save serializes
 * whole.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDoList {


    /**
     * Names for form parameters and JSON fields; circle is also the only key used in the
     * relationships map.
     */
    public static final String JSON_TAG_ID = "id";
    public static final String JSON_TAG_CLIENT_ID = "clientId";
    public static final String JSON_TAG_TITLE = "title";
    public static final String JSON_TAG_USER_ID = "userId";
    public static final String JSON_TAG_CREATED = "created";
    public static final String JSON_TAG_UPDATED = "updated";
    public static final String JSON_TAG_SHARE_WITH_NEW = "shareWithNew";
    public static final String JSON_TAG_RELATIONSHIPS = "relationships";
    public static final String JSON_TAG_CIRCLE = "circle";
    public static final String JSON_TAG_ITEMS = "items";
    public static final String JSON_TAG_CHANGED_ITEMS = "changedItems";
    public static final String JSON_TAG_LIST = "list";
    public static final String JSON_TAG_LISTS = "lists";
    public static final String JSON_TAG_LIST_ID = "listId";

    /**
     * Any non-null value makes isSynced true, which selects update over create in save and lets
     * delete send a request.
     */
    private String id;
    private String clientId; // temporary id for non-synced list.
    private String title;
    private String userId;
    private long created;
    private long updated;
    private int shareWithNew; // 0 = false; 1 = true
    /**
     * Holds entries only under circle; it stays null until the first relationship is added or
     * parsed.
     */
    private Map<String, List<ToDoListRelationship>> relationships;
    /**
     * Filled during parsing from the items array, or from the keys of the items object, or failing
     * both from the keys of changedItems; null when none of these gave any ids.
     */
    private String[] curItemIds;
    private List<ToDoItem> items; // the full list of items in this ToDoList
    private List<ToDoItem> changedItems; // items that have changed on server

    /**
     * SPECIFIC_LIST_URL's %s takes the list id; BASE_URL alone is used to create a list and to
     * fetch all lists.
     */
    public static final String BASE_URL = "https://api.example/v3/lists";
    public static final String SPECIFIC_LIST_URL = BASE_URL + "/%s";
    private static final String LOG_TAG = "ToDoList";

    /**
     * Builds a local list with no id, so save creates it; both constructors start shareWithNew at
     * 1.
     */
    public ToDoList(String title, String userId, long created, long updated) {
        setTitle(title);
        setUserId(userId);
        setCreated(created);
        setUpdated(updated);
        setShareWithNew(1);
    }

    public ToDoList(String id) {
        setId(id);
        setShareWithNew(1);
    }

    /**
     * Appends to the circle list, creating the map and the list on first use; duplicates are not
     * checked.
     */
    public void addRelationship(ToDoListRelationship r) {
        if (relationships == null)
            relationships = new HashMap<String, List<ToDoListRelationship>>();
        List<ToDoListRelationship> l = relationships.get(JSON_TAG_CIRCLE);
        if (l == null) {
            l = new ArrayList<ToDoListRelationship>();
            relationships.put(JSON_TAG_CIRCLE, l);
        }
        l.add(r);
    }

    /**
     * Finds the relationship whose id matches circleId, ignoring case, and adds user to its
     * exclusions, creating and registering a new relationship when none matches. Excluding u1 from
     * circle C on a list with no relationships leaves one relationship C with excluded [u1].
     */
    public void excludeUser(String circleId, String user) {
        if (relationships == null)
            relationships = new HashMap<String, List<ToDoListRelationship>>();
        List<ToDoListRelationship> l = relationships.get(JSON_TAG_CIRCLE);
        // A list made here is not stored; it only lets the loop run empty, and addRelationship
        // below stores the new relationship in the map's own list.
        if (l == null)
            l = new ArrayList<ToDoListRelationship>();
        ToDoListRelationship rel = null;
        for (ToDoListRelationship r : l) {
            if (r.getId().equalsIgnoreCase(circleId)) {
                rel = r;
                break;
            }
        }
        if (rel == null) {
            rel = new ToDoListRelationship(circleId);
            addRelationship(rel);
        }
        rel.excludeUser(user);
    }

    /**
     * Builds a list from one list object whose key is listId. title, created, updated, userId,
     * items and relationships are required, because getString, getLong, get and getJSONObject
     * throw JSONException when a key is absent; shareWithNew and changedItems are optional.
     */
    public static ToDoList parseJSONToDoList(String listId, JSONObject listObj) throws JSONException {

        ToDoList l = new ToDoList(listId);

        l.setTitle(listObj.getString(ToDoList.JSON_TAG_TITLE));
        l.setCreated(listObj.getLong(ToDoList.JSON_TAG_CREATED));
        l.setUpdated(listObj.getLong(ToDoList.JSON_TAG_UPDATED));
        l.setUserId(listObj.getString(ToDoList.JSON_TAG_USER_ID));

        // A JSON boolean maps true to 1 and false to 0; any other value is read as a string and
        // parsed as an int, so text that is not an integer throws NumberFormatException. Without
        // the key the constructor's 1 stays.
        if (listObj.has(ToDoList.JSON_TAG_SHARE_WITH_NEW)) {
            Object o = listObj.get(ToDoList.JSON_TAG_SHARE_WITH_NEW);
            if (o instanceof Boolean) {
                // true = 1; false = 0;
                l.setShareWithNew(listObj.getBoolean(ToDoList.JSON_TAG_SHARE_WITH_NEW) ? 1 : 0);
            } else
                l.setShareWithNew(Integer.parseInt(listObj.getString(ToDoList.JSON_TAG_SHARE_WITH_NEW)));
        }

        // items is either an array of item ids or an object of items keyed by id
        Object o = listObj.get(JSON_TAG_ITEMS);
        // In the array form each element becomes an id, in order, and items stays null; an empty
        // array leaves curItemIds null so changedItems can fill it below.
        if (o != null && o instanceof JSONArray) {
            // extract individual items
            try {
                JSONArray jsonitems = listObj.getJSONArray(JSON_TAG_ITEMS);
                if (jsonitems != null && jsonitems.length() > 0) {
                    l.curItemIds = new String[jsonitems.length()];
                    for (int i = 0; i < l.curItemIds.length; ++i) {
                        l.curItemIds[i] = jsonitems.getString(i);
                    }
                }
            } catch (JSONException e) {
                // Errors inside items are printed and swallowed, so the list keeps whatever was
                // filled before the failure instead of failing the whole parse.
                e.printStackTrace();
            }
        } else if (o != null && o instanceof JSONObject) {
            l.items = new ArrayList<ToDoItem>();
            try {
                JSONObject itemsObj = listObj.optJSONObject("items");
                if (itemsObj != null) {
                    Iterator<String> _keysIterator = itemsObj.keys();
                    ArrayList<String> _keys = new ArrayList<String>();
                    while (_keysIterator.hasNext()) {
                        String key = _keysIterator.next();
                        String item = itemsObj.getString(key);
                        ToDoItem i = ApiClient.getInstance().fromJson(item, ToDoItem.class);
                        l.items.add(i);
                        _keys.add(key);
                    }
                    l.curItemIds = _keys.toArray(new String[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // capture changedItems beyond what we parsed out above.
        l.changedItems = new ArrayList<ToDoItem>();

        // After this step changedItems is never null, and it is empty when the key is missing.
        // Items [] with changedItems {a, b} gives curItemIds [a, b], while items ["x"] keeps [x]
        // and only adds a and b to changedItems.
        try {
            JSONObject ciObj = listObj.optJSONObject(JSON_TAG_CHANGED_ITEMS);
            if (ciObj != null) {
                Iterator<String> _ckeysIterator = ciObj.keys();
                ArrayList<String> _ckeys = new ArrayList<String>();
                while (_ckeysIterator.hasNext()) {
                    String key = _ckeysIterator.next();
                    String item = ciObj.getString(key);
                    ToDoItem i = ApiClient.getInstance().fromJson(item, ToDoItem.class);
                    l.changedItems.add(i);
                    _ckeys.add(key);
                }
                // if the item array did not exist, then use the changed items to populate it
                if (l.curItemIds == null)
                    l.curItemIds = _ckeys.toArray(new String[0]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each circle entry is deserialized from its JSON text and added through addRelationship,
        // so relationships stays null when circle is absent or empty.
        JSONObject relObj = listObj.getJSONObject(ToDoList.JSON_TAG_RELATIONSHIPS);
        JSONArray circle = relObj.optJSONArray(JSON_TAG_CIRCLE);
        if (circle != null) {
            for (int i = 0; i < circle.length(); i++) {
                ToDoListRelationship tlr = ApiClient.getInstance().fromJson(circle.getString(i),
                        ToDoListRelationship.class);
                l.addRelationship(tlr);
            }
        }
        return l;
    }

    /**
     * Uses the first key under lists as the list id; an empty lists object makes next() throw
     * NoSuchElementException.
     */
    public static ToDoList fromServerResponse(JSONObject o) throws JSONException {
        // the response holds a single list under "lists", keyed by its id
        JSONObject obj = o.getJSONObject(JSON_TAG_LISTS);

        Iterator<String> keysIterator = obj.keys();
        String key = keysIterator.next();

        JSONObject qObj = obj.getJSONObject(key);
        return parseJSONToDoList(key, qObj);
    }

    private boolean isSynced() {
        return getId() != null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getShareWithNew() {
        return shareWithNew;
    }

    public void setShareWithNew(int shareWithNew) {
        this.shareWithNew = shareWithNew;
    }

    public List<ToDoListRelationship> getRelationships() {
        return relationships == null ? null : relationships.get(JSON_TAG_CIRCLE);
    }

    /**
     * Returns false without a request for a list with no id, and true on a success status; other
     * statuses and request failures are raised as ApiException.
     */
    public boolean delete(Context context) throws ApiException {
        if (!isSynced()) {
            Logger.d(LOG_TAG, "List not synced to server. Ignoring delete request");
            return false;
        }
        String url = String.format(SPECIFIC_LIST_URL, getId());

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

    @SneakyThrows
    public ToDoList save(Context context) throws ApiException {

        // Unsynced lists post to BASE_URL, and synced ones go to their own URL.
        String url = BASE_URL;

        if (isSynced()) {
            url = String.format(SPECIFIC_LIST_URL, getId());
        }

        Map<String, String> params = new HashMap<String, String>();
        // At most one identity key is sent, with the id taking precedence over the clientId.
        if (!TextUtils.isEmpty(getId()))
            params.put(JSON_TAG_ID, getId());
        else if (!(TextUtils.isEmpty(getClientId())))
            params.put(JSON_TAG_CLIENT_ID, getClientId());

        params.put(JSON_TAG_TITLE, getTitle());
        params.put(JSON_TAG_USER_ID, getUserId());
        params.put(JSON_TAG_CREATED, Long.toString(getCreated()));
        params.put(JSON_TAG_UPDATED, Long.toString(getUpdated()));
        // The int flag is sent as text: 0 gives "false", and any other value, such as 1 or 2,
        // gives "true".
        params.put(JSON_TAG_SHARE_WITH_NEW, Boolean.toString(getShareWithNew() != 0));
        // Items and relationships are each sent as one JSON string, only when non-empty;
        // relationships goes as the whole map keyed by circle.
        if (items != null && !items.isEmpty())
            params.put(JSON_TAG_ITEMS, ApiClient.getInstance().toJson(items));

        if (relationships != null && !relationships.isEmpty())
            params.put(JSON_TAG_RELATIONSHIPS, ApiClient.getInstance().toJson(relationships));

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

        if (HttpStatusUtils.isSuccess(response.statusCode)) {
            try {
                return fromServerResponse(response.body);
            } catch (JSONException e) {
                Logger.d(LOG_TAG, "JSON parsing error when saving a ToDo list " + e.getLocalizedMessage());
                throw new ApiException(context, e);
            }
        } else {
            throw new ApiException(response.statusCode, response.message);
        }

    }

    /**
     * With lastUpdated below 0 all lists are fetched without parameters; otherwise
     * since=lastUpdated is passed, so -1 sends nothing and 1500 sends since=1500.
     */
    @SneakyThrows
    public static ArrayList<ToDoList> getLists(Context context, long lastUpdated) throws ApiException {

        Map<String, String> params = null;
        if (lastUpdated >= 0) {
            params = new HashMap<String, String>();
            params.put("since", Long.toString(lastUpdated));
        }
        ApiResponse response;
        ArrayList<ToDoList> results = new ArrayList<ToDoList>();

        try {
            if (params == null) {
                response = ApiClient.get(context, BASE_URL);
            } else {
                response = ApiClient.get(context, BASE_URL, params);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

        if (HttpStatusUtils.isSuccess(response.statusCode)) {
            JSONObject listsObj;
            try {
                // A body without a lists object counts as no lists and yields an empty result, but
                // a malformed list inside it still raises ApiException.
                try {
                    listsObj = response.body.getJSONObject(JSON_TAG_LISTS);
                } catch (JSONException e) { // no list object is returned
                    return results;
                }

                Iterator<String> keysIterator = listsObj.keys();
                ToDoList tmp;
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    JSONObject listObj = listsObj.getJSONObject(key);
                    tmp = parseJSONToDoList(key, listObj);
                    results.add(tmp);
                }
                return results;

            } catch (JSONException e) {
                throw new ApiException(context, e);
            }
        } else {
            throw new ApiException(response.statusCode, response.message);
        }

    }

    /**
     * Fetches one list by id and parses it with fromServerResponse; bad statuses and request or
     * parse failures become ApiException.
     */
    @SneakyThrows
    public static ToDoList get(Context context, String listId) throws ApiException {

        String url = String.format(SPECIFIC_LIST_URL, listId);

        ApiResponse response;
        try {
            response = ApiClient.get(context, url);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }

        if (HttpStatusUtils.isSuccess(response.statusCode)) {
            try {
                return fromServerResponse(response.body);
            } catch (JSONException e) {
                Logger.d(LOG_TAG, "JSON parsing error when getting a ToDo list " + e.getLocalizedMessage());
                throw new ApiException(context, e);
            }
        } else {
            throw new ApiException(response.statusCode, response.message);
        }

    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Null unless the server sent items as an object.
     */
    public List<ToDoItem> getItems() {
        return items;
    }

    public List<ToDoItem> getChangedItems() {
        return changedItems;
    }

    /**
     * Null when parsing found no ids in items or changedItems.
     */
    public String[] getCurItemIds() {
        return curItemIds;
    }

    /**
     * Debug text that shows item ids and changed items but not the items list.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id : ").append(getId())
                .append(" Title: ").append(getTitle())
                .append(" created: ").append(getCreated())
                .append(" updated: ").append(getUpdated())
                .append(" userId: ").append(getUserId())
                .append(" shareWithNew: ").append(getShareWithNew());
        if (relationships != null)
            sb.append("relationships: ").append(relationships);
        if (curItemIds != null) {
            sb.append(" current item ids:{");
            for (String c : curItemIds)
                sb.append(c + ", ");
            sb.append("} ");
        }
        if (changedItems != null) {
            sb.append(" changed items:{");
            for (ToDoItem i : changedItems)
                sb.append(i.toString() + ", ");
            sb.append("} ");
        }
        return sb.toString();
    }

}
