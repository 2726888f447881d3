/*
 * Two-way synchronization of to-do lists, their items, excluded users and per-list settings
 * between the local content provider and the server models. onPerformSync looks up the account
 * row, then handles one targeted request named in the extras (a push notification, one changed
 * item, one list by server id or by local URI). When there is no such request, or it fails, it
 * runs a full pass: pushLocalChanges sends dirty lists, then items, then settings, and
 * pullServerChanges deletes lists gone from the server and re-fetches changed lists. Server calls
 * happen while cursors are walked, but the local writes they cause are collected as
 * ContentProviderOperation lists and applied in one batch by applyOperations. Its count of no-op
 * results decides whether the account's lastSynced and version advance.
 */
package com.miritec.todos;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.ToDoItem;
import com.miritec.android.models.gson.ToDoList;
import com.miritec.android.models.gson.ToDoListRelationship;
import com.miritec.android.models.gson.ToDoListSettings;
import com.miritec.android.models.gson.ToDoVersionInfo;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ToDosSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Resolver of the constructing context; every query and batch issued directly by the instance
     * methods goes through it, while the static helpers take a resolver or context as a parameter.
     */
    private final ContentResolver contentResolver;

    public ToDosSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Applies the batch and returns the number of operations that changed nothing.
     */
    public static int applyOperations(ContentResolver contentResolver, ArrayList<ContentProviderOperation> operations) {
        // Counts results that carry neither a URI nor a nonzero row count, meaning an update or
        // delete whose selection matched no row; inserts normally report a URI and are not
        // counted. Example: a batch of an insert, an update of one row and a delete of a missing
        // row returns 1. An empty list skips the provider call and returns 0.
        int failures = 0;
        if (!operations.isEmpty()) {
            try {
                // All operations go to one provider authority in a single applyBatch call, so the
                // results array lines up one for one with the operation list.
                for (ContentProviderResult contentProviderResult : contentResolver.applyBatch("com.miritec.android.safetymapd.todos.provider", operations)) {
                    if (contentProviderResult.uri != null) {
                        Log.d("ToDosSyncAdapter", "result URI " + contentProviderResult.uri);
                    } else {
                        Log.d("ToDosSyncAdapter", "result " + contentProviderResult.count);
                    }
                    if (contentProviderResult.uri == null && contentProviderResult.count.intValue() == 0) {
                        failures++;
                        Log.d("ToDosSyncAdapter", " failed to apply changes to DB " + failures);
                    }
                }
            } catch (RemoteException e) {
                // Either exception is only logged and not rethrown; callers get the count gathered
                // so far.
                Log.e("ToDosSyncAdapter", "Error while applying changes to DB", e);
            } catch (OperationApplicationException e) {
                Log.e("ToDosSyncAdapter", "Error while applying changes to DB", e);
            }
        }
        return failures;
    }

    private long syncLists(int accountId, String userId, long lastSynced, ArrayList<ContentProviderOperation> operations) {
        // Timestamp taken before the server request, so the value handed back is no later than the
        // moment the list fetch began; it becomes the next lastSynced only if the whole batch
        // applies without a no-op.
        long currentTimeMillis = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            // Each returned list is matched to a local row by serverId to choose between updating
            // and inserting.
            for (ToDoList toDoList : ToDoList.getLists(getContext(), lastSynced)) {
                Log.d("ToDosSyncAdapter", toDoList.toString());
                cursor = this.contentResolver.query(ListsTable.CONTENT_URI, new String[]{"_id"}, "serverId=?", new String[]{toDoList.getId()}, null);
                // A matching row means the list exists locally: queue an update of it including
                // its items; otherwise queue an insert whose children back-reference the new row.
                if (cursor.moveToNext()) {
                    Log.d("ToDosSyncAdapter", "list changed " + toDoList.getId());
                    queueListUpdate(getContext(), cursor.getLong(0), toDoList, false, operations);
                } else {
                    Log.d("ToDosSyncAdapter", "List added " + toDoList.getId());
                    queueListInsert((long) accountId, toDoList, operations);
                }
                // Closed per iteration and nulled so the finally block only closes a cursor left
                // open by an exception mid-loop.
                cursor.close();
                cursor = null;
            }
            return currentTimeMillis;
        } catch (ApiException e) {
            Log.e("ToDosSyncAdapter", "Unable to get lists", e);
            // Returning the old stamp makes pullServerChanges see no advance, so the account row
            // keeps its previous lastSynced and version.
            return lastSynced;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps a server item to item-table columns. serverId is only added when present, so an update
     * built from an item without an id leaves the stored serverId untouched; completedBy is only
     * written for completed items, so an update that unchecks an item keeps the previous
     * completedBy. Example: an uncompleted item yields text, created, updated, completed=0 and
     * possibly serverId.
     */
    public static ContentValues toContentValues(ToDoItem toDoItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("text", toDoItem.getTitle());
        contentValues.put("created", Long.valueOf(toDoItem.getCreated()));
        contentValues.put("updated", Long.valueOf(toDoItem.getUpdated()));
        if (!TextUtils.isEmpty(toDoItem.getId())) {
            contentValues.put("serverId", toDoItem.getId());
        }
        if (!toDoItem.isCompleted()) {
            contentValues.put("completed", Integer.valueOf(0));
        } else {
            contentValues.put("completed", Integer.valueOf(1));
            contentValues.put("completedBy", toDoItem.getCompletedBy());
        }
        return contentValues;
    }

    /**
     * Tags a provider URI with caller_is_syncadapter=true. Every write this class makes, batched
     * or direct, uses a tagged URI, and several read queries do too.
     */
    public static Uri asSyncAdapterUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * Full push pass. The three steps share one batch and two collections: queueDirtyLists fills
     * deletedListIds with lists removed this pass and listServerIds with server ids just assigned
     * to new lists, and the item and settings steps read both, so lists must run first. All local
     * follow-up writes are applied together at the end; the failure count is not used.
     */
    private void pushLocalChanges(int accountId, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        HashSet<Long> deletedListIds = new HashSet<>();
        HashMap<Long, String> listServerIds = new HashMap<>();
        queueDirtyLists(accountId, userId, deletedListIds, listServerIds, operations);
        pushDirtyItems(accountId, deletedListIds, listServerIds, operations);
        pushDirtySettings(accountId, deletedListIds, listServerIds, operations);
        applyOperations(this.contentResolver, operations);
    }

    /**
     * Full pull pass using the lastSynced and version read by onPerformSync. It first compares the
     * server's version summary with local lists and queues deletes for server-known lists absent
     * from it, then fetches changed lists unless the overall version string is unchanged.
     */
    private void pullServerChanges(int accountId, String userId, long lastSynced, String version) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ToDoVersionInfo toDoVersionInfo = null;
        Cursor cursor = null;
        try {
            toDoVersionInfo = ToDoVersionInfo.get(getContext());
            if (toDoVersionInfo != null) {
                // Server list id mapped to its updated time, built from the version summary.
                HashMap<String, Long> serverUpdates = new HashMap<>();
                for (ToDoVersionInfo.ToDoListVersionInfo listVersionInfo : toDoVersionInfo.getLists()) {
                    serverUpdates.put(listVersionInfo.getId(), listVersionInfo.getUpdated());
                }
                cursor = this.contentResolver.query(asSyncAdapterUri(ListsTable.CONTENT_URI), new String[]{"serverId", "updated", "_id"}, "accountId=?", new String[]{Long.toString((long) accountId)}, null);
                while (cursor.moveToNext()) {
                    String serverId = cursor.getString(0);
                    // Lists without a serverId have never reached the server and are left to the
                    // push pass.
                    if (!TextUtils.isEmpty(serverId)) {
                        if (serverUpdates.containsKey(serverId)) {
                            long localUpdated = cursor.getLong(1);
                            // A newer server time is only logged here; the list content itself is
                            // refreshed by syncLists below.
                            if (serverUpdates.get(serverId) > localUpdated) {
                                Log.d("ToDosSyncAdapter", "list " + serverId + " updated on server");
                            }
                        } else {
                            // A server-known list missing from the summary is treated as removed
                            // on the server; its local row is deleted by _id in the same batch.
                            Log.d("ToDosSyncAdapter", "list deleted on server " + serverId);
                            operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ListsTable.CONTENT_URI, cursor.getLong(2)))).build());
                        }
                    }
                }
            }
        } catch (ApiException e) {
            Log.e("ToDosSyncAdapter", "Unable to get version info", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long syncedTime;
        // Skipping the fetch when the version matches keeps syncedTime equal to lastSynced, so the
        // account row is not rewritten.
        if (toDoVersionInfo != null && toDoVersionInfo.getVersion().equals(version)) {
            Log.d("ToDosSyncAdapter", "Nothing seems to have changed on server.");
            syncedTime = lastSynced;
        } else {
            syncedTime = syncLists(accountId, userId, lastSynced, operations);
        }
        // The stamp advances only when no operation was a no-op and syncLists moved time forward.
        // Example: lastSynced 1000, syncLists returns 5000 and the batch has zero failures, so
        // lastSynced becomes 5000 and the new version is stored; one failed update keeps 1000, and
        // the next pass asks for the same window again.
        if (applyOperations(this.contentResolver, operations) == 0 && syncedTime > lastSynced) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("lastSynced", Long.valueOf(syncedTime));
            if (toDoVersionInfo != null) {
                contentValues.put("version", toDoVersionInfo.getVersion());
            }
            // List observers are notified only if the account row was actually updated.
            if (this.contentResolver.update(asSyncAdapterUri(ContentUris.withAppendedId(AccountsTable.CONTENT_URI, (long) accountId)), contentValues, null, null) > 0) {
                this.contentResolver.notifyChange(ListsTable.NOTIFY_URI, null);
            }
        }
    }

    private void queueDirtyLists(int accountId, String userId, Set<Long> deletedListIds, HashMap<Long, String> listServerIds, ArrayList<ContentProviderOperation> operations) {
        Cursor cursor = null;
        try {
            // Column order here is what processListRow reads by index (0 _id through 9
            // shareWithNew), and syncItemFromUri uses the same projection. Rows are taken oldest
            // edit first.
            cursor = this.contentResolver.query(asSyncAdapterUri(ListsTable.CONTENT_URI), new String[]{"_id", "clientId", "title", "created", "updated", "deleted", "serverId", "circleId", "ownerId", "shareWithNew"}, "accountId=? AND dirty=1", new String[]{Integer.toString(accountId)}, "updated ASC");
            while (cursor.moveToNext()) {
                processListRow(cursor, userId, deletedListIds, listServerIds, operations);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void pushDirtyItems(int accountId, Set<Long> deletedListIds, HashMap<Long, String> listServerIds, ArrayList<ContentProviderOperation> operations) {
        Cursor cursor = null;
        try {
            // Dirty items of every account are read; rows whose list belongs to another account
            // are dropped by the lookup below. Column indexes must match the reads that follow.
            cursor = this.contentResolver.query(asSyncAdapterUri(ItemsTable.CONTENT_URI), new String[]{"text", "clientId", "serverId", "created", "updated", "completed", "completedBy", "_id", "deleted", "listId"}, "dirty=1", null, "updated ASC");
            while (cursor.moveToNext()) {
                String text = cursor.getString(0);
                String clientId = cursor.getString(1);
                String serverId = cursor.getString(2);
                long created = cursor.getLong(3);
                long updated = cursor.getLong(4);
                int completed = cursor.getInt(5);
                String completedBy = cursor.getString(6);
                long itemId = cursor.getLong(7);
                int deleted = cursor.getInt(8);
                long listId = cursor.getLong(9);
                // Non-null only when the list was created on the server earlier in this pass.
                String listServerId = listServerIds.get(listId);
                // Items of a list deleted in this pass are skipped, and their local rows are not
                // touched here.
                if (deletedListIds.contains(listId)) {
                    Log.d("ToDosSyncAdapter", "Ignoring items in deleted list ");
                    continue;
                }
                if (!listServerIds.containsKey(listId)) {
                    // The list was not pushed in this pass, so look it up locally; it must belong to this account.
                    boolean ownList = false;
                    Cursor listCursor = null;
                    try {
                        // If no row is found, ownList stays false and the item is skipped;
                        // otherwise listServerId takes the stored value, which is still empty for
                        // a list never pushed.
                        listCursor = this.contentResolver.query(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId), new String[]{"accountId", "serverId"}, null, null, null);
                        if (listCursor.moveToNext()) {
                            int listAccountId = listCursor.getInt(0);
                            listServerId = listCursor.getString(1);
                            ownList = listAccountId == accountId;
                        }
                    } finally {
                        if (listCursor != null) {
                            listCursor.close();
                        }
                    }
                    if (!ownList) {
                        continue;
                    }
                }
                // Locally deleted item: one without a serverId never reached the server, so only
                // the local row is dropped.
                if (deleted == 1) {
                    if (TextUtils.isEmpty(serverId)) {
                        operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, itemId))).build());
                        continue;
                    }
                    try {
                        ToDoItem toDoItem = new ToDoItem(serverId);
                        Log.d("ToDosSyncAdapter", "Deleting item on server" + serverId);
                        // The local row is deleted only after the server confirms; on false or an
                        // exception the row stays marked dirty and deleted, so the next pass
                        // retries.
                        if (toDoItem.delete(getContext())) {
                            operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, itemId))).build());
                        } else {
                            Log.e("ToDosSyncAdapter", "Unable to delete item on server " + itemId);
                        }
                    } catch (ApiException e) {
                        Log.e("ToDosSyncAdapter", "Unable to delete item on server " + itemId, e);
                    }
                } else {
                    // New items are identified by clientId and existing ones by serverId, which is
                    // how the save request distinguishes create from update.
                    ToDoItem toDoItem = new ToDoItem(text, created, updated);
                    if (TextUtils.isEmpty(serverId)) {
                        toDoItem.setClientId(clientId);
                    } else {
                        toDoItem.setId(serverId);
                    }
                    Log.d("ToDosSyncAdapter", "Sending changed item " + serverId);
                    if (completed == 1) {
                        // The completion time is taken from the item's updated time.
                        toDoItem.setCompleted(true, completedBy, updated);
                    }
                    // The only case skipped here is a new item whose list has no server id yet; it
                    // stays dirty for a later pass. An existing item is saved even when
                    // listServerId is empty.
                    if (TextUtils.isEmpty(serverId) && TextUtils.isEmpty(listServerId)) {
                        Log.e("ToDosSyncAdapter", "Could not find the list server ID to add a new item " + itemId);
                        continue;
                    }
                    try {
                        toDoItem = toDoItem.save(getContext(), listServerId);
                    } catch (ApiException e) {
                        Log.e("ToDosSyncAdapter", "Unable to sync item", e);
                        toDoItem = null;
                    }
                    // The server's copy is written back with dirty=0, which also stores any
                    // serverId assigned to a new item.
                    if (toDoItem != null) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(asSyncAdapterUri(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, itemId)));
                        ContentValues contentValues = toContentValues(toDoItem);
                        contentValues.put("dirty", Integer.valueOf(0));
                        operations.add(builder.withValues(contentValues).build());
                    } else {
                        // A failed save leaves the row dirty for the next pass.
                        Log.e("ToDosSyncAdapter", "Unable to sync item to server " + itemId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queues the insert of a server list not yet stored locally, followed by inserts of its items,
     * excluded users and settings, each of which gets listId by back reference to the list insert.
     * The list's circleId comes from the first relationship only. Settings are fetched from the
     * server here, so building the batch includes a network call.
     */
    private void queueListInsert(long accountId, ToDoList toDoList, List<ContentProviderOperation> operations) {
        // alerts defaults to 1 and is cleared only when the fetched settings turn notifications
        // off.
        int alerts = 1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", toDoList.getTitle());
        contentValues.put("created", Long.valueOf(toDoList.getCreated()));
        contentValues.put("updated", Long.valueOf(toDoList.getUpdated()));
        contentValues.put("serverId", toDoList.getId());
        contentValues.put("accountId", Long.valueOf(accountId));
        contentValues.put("ownerId", toDoList.getUserId());
        // Any positive shareWithNew value is stored as 1, and zero or a negative value as 0.
        contentValues.put("shareWithNew", Integer.valueOf(toDoList.getShareWithNew() > 0 ? 1 : 0));
        List<ToDoListRelationship> relationships = toDoList.getRelationships();
        if (relationships != null && !relationships.isEmpty()) {
            contentValues.put("circleId", relationships.get(0).getId());
        }
        ContentProviderOperation.Builder withValues = ContentProviderOperation.newInsert(asSyncAdapterUri(ListsTable.CONTENT_URI)).withValues(contentValues);
        // Index of the list insert, used as back reference for the rows that point to the new list
        int listIndex = operations.size();
        // Example: with four operations already queued, the list insert sits at index 4 and every
        // child below uses withValueBackReference("listId", 4), which at apply time takes the _id
        // from that insert's result URI.
        operations.add(withValues.build());
        List<ToDoItem> items = toDoList.getItems();
        // A full item list is preferred; when it is absent, the changed items are used instead.
        if (items == null) {
            items = toDoList.getChangedItems();
        }
        if (items != null) {
            for (ToDoItem toDoItem : items) {
                Log.d("ToDosSyncAdapter", " adding item " + toDoItem.getId());
                operations.add(ContentProviderOperation.newInsert(asSyncAdapterUri(ItemsTable.CONTENT_URI)).withValues(toContentValues(toDoItem)).withValueBackReference("listId", listIndex).build());
            }
        }
        if (relationships != null) {
            for (ToDoListRelationship toDoListRelationship : relationships) {
                // One ContentValues is used per circle; userId is overwritten for each excluded
                // user before that user's insert is built.
                ContentValues excludedValues = new ContentValues();
                excludedValues.put("circleId", toDoListRelationship.getId());
                // Relationships without an excluded list add no rows.
                if (toDoListRelationship.getExcluded() == null) {
                    continue;
                }
                for (String excludedUserId : toDoListRelationship.getExcluded()) {
                    excludedValues.put("userId", excludedUserId);
                    operations.add(ContentProviderOperation.newInsert(asSyncAdapterUri(ExcludedUsersTable.CONTENT_URI)).withValues(excludedValues).withValueBackReference("listId", listIndex).build());
                }
            }
        }
        try {
            // A settings failure is caught separately, so the list, its items and excluded users
            // are still queued.
            ToDoListSettings toDoListSettings = ToDoListSettings.get(getContext(), toDoList.getId());
            if (toDoListSettings != null) {
                ContentValues settingsValues = new ContentValues();
                if (!toDoListSettings.isReceiveNotifs()) {
                    alerts = 0;
                }
                settingsValues.put("alerts", Integer.valueOf(alerts));
                if (!toDoListSettings.isVisible()) {
                    Log.e("ToDosSyncAdapter", "How can we get an invisible list?");
                }
                // visibility is always stored as 1, whatever the server reports; the check above
                // only logs.
                settingsValues.put("visibility", (Integer) 1);
                operations.add(ContentProviderOperation.newInsert(asSyncAdapterUri(ListSettingsTable.CONTENT_URI)).withValues(settingsValues).withValueBackReference("listId", listIndex).build());
            }
        } catch (ApiException e) {
            Log.e("ToDosSyncAdapter", "Unable to get list settings", e);
        }
    }

    /**
     * Queues the refresh of an existing local list, by _id, from a server copy. It writes the list
     * columns and reconciles excluded users per circle; unless skipItems is set, it also writes
     * items, removes items the server no longer lists and writes settings. Every child row already
     * has a known listId, so no back references are used. The provider is read through the
     * context's resolver while queueing, so the batch reflects local state at call time.
     */
    public static void queueListUpdate(Context context, long listId, ToDoList toDoList, boolean skipItems, List<ContentProviderOperation> operations) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", toDoList.getTitle());
        // Only title, updated and shareWithNew are refreshed; created, owner, serverId and
        // circleId keep their local values.
        contentValues.put("updated", Long.valueOf(toDoList.getUpdated()));
        contentValues.put("shareWithNew", Integer.valueOf(toDoList.getShareWithNew() > 0 ? 1 : 0));
        operations.add(ContentProviderOperation.newUpdate(asSyncAdapterUri(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId))).withValues(contentValues).build());
        List<ToDoListRelationship> relationships = toDoList.getRelationships();
        // A null relationship list leaves local excluded-user rows untouched.
        if (relationships != null) {
            // Local excluded users by circle id, then user id, mapped to their row id
            HashMap<String, Map<String, Long>> excludedByCircle = new HashMap<>();
            Cursor cursor = contentResolver.query(asSyncAdapterUri(ExcludedUsersTable.CONTENT_URI), new String[]{"_id", "circleId", "userId"}, "listId=?", new String[]{Long.toString(listId)}, null);
            // Rows build a nested map of circleId to userId to row _id for this list.
            while (cursor.moveToNext()) {
                long rowId = cursor.getLong(0);
                String circleId = cursor.getString(1);
                String userId = cursor.getString(2);
                Map<String, Long> excludedRows = excludedByCircle.get(circleId);
                if (excludedRows == null) {
                    excludedRows = new HashMap<>();
                    excludedByCircle.put(circleId, excludedRows);
                }
                excludedRows.put(userId, rowId);
            }
            cursor.close();
            for (ToDoListRelationship toDoListRelationship : relationships) {
                ContentValues excludedValues = new ContentValues();
                excludedValues.put("circleId", toDoListRelationship.getId());
                excludedValues.put("listId", Long.valueOf(listId));
                Map<String, Long> excludedRows = excludedByCircle.get(toDoListRelationship.getId());
                // A null excluded list matches nothing, so every local row for that circle stays
                // in the map and is deleted below.
                if (toDoListRelationship.getExcluded() == null) {
                    continue;
                }
                for (String excludedUserId : toDoListRelationship.getExcluded()) {
                    // A user excluded both locally and on the server is removed from the map so
                    // its row survives; only users new to the local table are inserted. Example:
                    // local circle c1 holds u1 (row 10) and u2 (row 11) and the server excludes u2
                    // and u3 in c1, so u3 is inserted and row 10 is deleted.
                    if (excludedRows != null && excludedRows.containsKey(excludedUserId)) {
                        excludedRows.remove(excludedUserId);
                        continue;
                    }
                    excludedValues.put("userId", excludedUserId);
                    operations.add(ContentProviderOperation.newInsert(asSyncAdapterUri(ExcludedUsersTable.CONTENT_URI)).withValues(excludedValues).build());
                }
            }
            // Whatever is left is no longer excluded on the server
            for (Map<String, Long> excludedRows : excludedByCircle.values()) {
                // This also covers rows of circles that no server relationship names any more.
                for (Long rowId : excludedRows.values()) {
                    operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ExcludedUsersTable.CONTENT_URI, rowId))).build());
                }
            }
        }
        if (!skipItems) {
            List<ToDoItem> items = toDoList.getItems();
            if (items == null) {
                items = toDoList.getChangedItems();
            }
            // Each server item is matched to a local row by serverId across all lists, so a match
            // found in another list is moved here by the listId set below.
            for (ToDoItem toDoItem : items) {
                long itemId;
                long localUpdated;
                Cursor itemCursor = null;
                try {
                    itemCursor = contentResolver.query(asSyncAdapterUri(ItemsTable.CONTENT_URI), new String[]{"_id", "updated"}, "serverId=?", new String[]{toDoItem.getId()}, null);
                    if (itemCursor.moveToNext()) {
                        itemId = itemCursor.getLong(0);
                        localUpdated = itemCursor.getLong(1);
                    } else {
                        localUpdated = 0L;
                        itemId = -1L;
                    }
                } finally {
                    if (itemCursor != null) {
                        itemCursor.close();
                    }
                }
                // Local-wins rule: a strictly newer local updated time skips the server copy,
                // while equal times take the server copy. Example: local 2000 with server 1500 is
                // ignored; local 1500 with server 1500 is applied.
                if (localUpdated > toDoItem.getUpdated()) {
                    Log.w("ToDosSyncAdapter", "item change from server ignored since the local change is more recent");
                    continue;
                }
                ContentValues itemValues = toContentValues(toDoItem);
                itemValues.put("listId", Long.valueOf(listId));
                ContentProviderOperation operation;
                // itemId is -1 when no local row matched, which selects an insert.
                if (itemId >= 0L) {
                    Log.d("ToDosSyncAdapter", "item changed " + toDoItem.getId());
                    operation = ContentProviderOperation.newUpdate(asSyncAdapterUri(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, itemId))).withValues(itemValues).build();
                } else {
                    Log.d("ToDosSyncAdapter", "item added " + toDoItem.getId());
                    operation = ContentProviderOperation.newInsert(asSyncAdapterUri(ItemsTable.CONTENT_URI)).withValues(itemValues).build();
                }
                operations.add(operation);
            }
            // curItemIds is the server's set of item ids for the list; a null or empty array
            // leaves the set empty.
            String[] curItemIds = toDoList.getCurItemIds();
            ArrayList<String> currentItemIds = new ArrayList<>();
            if (curItemIds != null && curItemIds.length > 0) {
                for (String curItemId : curItemIds) {
                    currentItemIds.add(curItemId);
                }
            }
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ItemsTable.CONTENT_URI, new String[]{"serverId", "_id"}, "listId=?", new String[]{Long.toString(listId)}, null);
                while (cursor.moveToNext()) {
                    String serverId = cursor.getString(0);
                    // Local items carrying a serverId absent from the server set are deleted;
                    // items without a serverId were never pushed and are kept. With an empty
                    // server set, every pushed item of the list is deleted.
                    if (!TextUtils.isEmpty(serverId) && !currentItemIds.contains(serverId)) {
                        Log.d("ToDosSyncAdapter", "item got deleted " + serverId);
                        operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, cursor.getLong(1)))).build());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Cursor settingsCursor = null;
            try {
                // Settings are fetched per list from the server; an existing settings row is
                // updated by its _id, otherwise one is inserted with this listId.
                ToDoListSettings toDoListSettings = ToDoListSettings.get(context, toDoList.getId());
                if (toDoListSettings != null) {
                    ContentValues settingsValues = new ContentValues();
                    // alerts mirrors the server's notification flag; visibility is stored as 1
                    // regardless of the reported value.
                    settingsValues.put("alerts", Integer.valueOf(toDoListSettings.isReceiveNotifs() ? 1 : 0));
                    if (!toDoListSettings.isVisible()) {
                        Log.e("ToDosSyncAdapter", "How can we get an invisible list?");
                    }
                    settingsValues.put("visibility", Integer.valueOf(1));
                    settingsCursor = contentResolver.query(ListSettingsTable.CONTENT_URI, new String[]{"_id"}, "listId=?", new String[]{Long.toString(listId)}, null);
                    ContentProviderOperation operation;
                    if (settingsCursor.moveToNext()) {
                        operation = ContentProviderOperation.newUpdate(asSyncAdapterUri(ContentUris.withAppendedId(ListSettingsTable.CONTENT_URI, settingsCursor.getLong(0)))).withValues(settingsValues).build();
                    } else {
                        settingsValues.put("listId", Long.valueOf(listId));
                        operation = ContentProviderOperation.newInsert(asSyncAdapterUri(ListSettingsTable.CONTENT_URI)).withValues(settingsValues).build();
                    }
                    operations.add(operation);
                }
            } catch (ApiException e) {
                Log.e("ToDosSyncAdapter", "Unable to get list settings", e);
            } finally {
                if (settingsCursor != null) {
                    settingsCursor.close();
                }
            }
        }
    }

    /**
     * Prepares a list for saving: adds a relationship for the row's circleId, then passes every
     * excluded-user row of the list, with its own circleId, to the list.
     */
    private void loadExcludedUsers(ToDoList toDoList, long listId, String circleId) {
        toDoList.addRelationship(new ToDoListRelationship(circleId));
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(ExcludedUsersTable.CONTENT_URI, new String[]{"circleId", "userId"}, "listId=?", new String[]{Long.toString(listId)}, null);
            while (cursor.moveToNext()) {
                toDoList.excludeUser(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pushes one local list row named by a URI through processListRow with fresh, empty
     * collections, then applies the resulting operations. Returns true only if at least one
     * operation was queued and none was a no-op; a failed server save queues nothing and returns
     * false, which sends onPerformSync to a full sync. The URI must return the same column order
     * as queueDirtyLists.
     */
    private boolean syncItemFromUri(long accountId, Uri uri, String userId) {
        boolean synced = false;
        Cursor cursor = this.contentResolver.query(asSyncAdapterUri(uri), new String[]{"_id", "clientId", "title", "created", "updated", "deleted", "serverId", "circleId", "ownerId", "shareWithNew"}, null, null, null);
        // A URI that matches no row returns false.
        if (cursor.moveToNext()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            processListRow(cursor, userId, new HashSet<Long>(), new HashMap<Long, String>(), operations);
            if (!operations.isEmpty()) {
                synced = applyOperations(this.contentResolver, operations) == 0;
            }
        }
        cursor.close();
        return synced;
    }

    /**
     * Fetches one list by server id and writes it locally in its own batch, updating the row with
     * that serverId or inserting a new one with its children. Returns false for an empty id, a
     * null or failed fetch, or any no-op operation.
     */
    private boolean pullListFromServer(long accountId, String listServerId) {
        boolean applied = false;
        if (!TextUtils.isEmpty(listServerId)) {
            Cursor cursor = null;
            try {
                ToDoList toDoList = ToDoList.get(getContext(), listServerId);
                if (toDoList == null) {
                    return false;
                }
                long localListId = -1L;
                cursor = this.contentResolver.query(ListsTable.CONTENT_URI, new String[]{"_id"}, "serverId=?", new String[]{listServerId}, null);
                if (cursor.moveToNext()) {
                    localListId = cursor.getLong(0);
                }
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // A found row has a positive _id; -1 means there is no local copy and selects the
                // insert path.
                if (localListId > 0L) {
                    queueListUpdate(getContext(), localListId, toDoList, false, operations);
                } else {
                    queueListInsert(accountId, toDoList, operations);
                }
                applied = applyOperations(this.contentResolver, operations) == 0;
            } catch (ApiException e) {
                Log.e("ToDosSyncAdapter", "Unable to fetch the list to handle push", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return applied;
    }

    /**
     * Handles one dirty list row, read with the queueDirtyLists projection, in one of three ways:
     * deleted, never pushed, or already on the server. Server calls run immediately, while the
     * matching local writes are only queued. Returns false only when a save fails, which leaves
     * the row dirty. A failed server delete still returns true but does not mark the list as
     * deleted.
     */
    private boolean processListRow(Cursor cursor, String userId, Set<Long> deletedListIds, HashMap<Long, String> listServerIds, ArrayList<ContentProviderOperation> operations) {
        ToDoList toDoList;
        Uri withAppendedId;
        ContentProviderOperation.Builder newUpdate;
        long listId = cursor.getLong(0);
        String clientId = cursor.getString(1);
        String title = cursor.getString(2);
        long created = cursor.getLong(3);
        long updated = cursor.getLong(4);
        int deleted = cursor.getInt(5);
        String serverId = cursor.getString(6);
        String circleId = cursor.getString(7);
        String ownerId = cursor.getString(8);
        int shareWithNew = cursor.getInt(9);
        // A deleted row without a serverId exists only locally, so it is removed without a server
        // call. Either way, a removed list is added to deletedListIds so the item and settings
        // steps skip its children.
        if (deleted == 1) {
            if (TextUtils.isEmpty(serverId)) {
                operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId))).build());
                deletedListIds.add(Long.valueOf(listId));
            } else {
                toDoList = new ToDoList(serverId);
                try {
                    Log.d("ToDosSyncAdapter", "Deleting list " + serverId);
                    // If the server refuses or throws, the local row remains and the list's dirty
                    // children are still processed.
                    if (toDoList.delete(getContext())) {
                        operations.add(ContentProviderOperation.newDelete(asSyncAdapterUri(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId))).build());
                        deletedListIds.add(Long.valueOf(listId));
                    }
                } catch (ApiException e) {
                    Log.e("ToDosSyncAdapter", "Could not delete list " + serverId, e);
                }
            }
        } else if (TextUtils.isEmpty(serverId)) {
            // A new list is created under the syncing account's user id and carries its clientId;
            // an existing list keeps the stored ownerId.
            toDoList = new ToDoList(title, userId, created, updated);
            toDoList.setClientId(clientId);
            toDoList.setShareWithNew(shareWithNew);
            loadExcludedUsers(toDoList, listId, circleId);
            try {
                toDoList = toDoList.save(getContext());
            } catch (ApiException e) {
                Log.e("ToDosSyncAdapter", "Could not sync new list", e);
                toDoList = null;
            }
            if (toDoList == null) {
                Log.e("ToDosSyncAdapter", "Unable to sync new list " + listId);
                return false;
            }
            Log.d("ToDosSyncAdapter", "Added new list " + toDoList.getId());
            // Recording the new server id lets dirty items and settings of this list, handled
            // later in the same pass, reach the server before the batch writes serverId locally.
            listServerIds.put(Long.valueOf(listId), toDoList.getId());
            withAppendedId = ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId);
            newUpdate = ContentProviderOperation.newUpdate(asSyncAdapterUri(withAppendedId));
            // The server's id and times replace the local ones, and dirty is cleared.
            newUpdate.withValue("serverId", toDoList.getId()).withValue("updated", toDoList.getUpdated()).withValue("created", toDoList.getCreated()).withValue("dirty", 0);
            operations.add(newUpdate.build());
        } else {
            toDoList = new ToDoList(title, ownerId, created, updated);
            toDoList.setId(serverId);
            toDoList.setShareWithNew(shareWithNew);
            loadExcludedUsers(toDoList, listId, circleId);
            try {
                toDoList = toDoList.save(getContext());
            } catch (ApiException e) {
                Log.e("ToDosSyncAdapter", "Could not sync the changes to the list", e);
                toDoList = null;
            }
            if (toDoList == null) {
                Log.e("ToDosSyncAdapter", "Unable to sync changed list " + listId);
                return false;
            }
            Log.d("ToDosSyncAdapter", "Synced changes to list " + toDoList.getId());
            withAppendedId = ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId);
            newUpdate = ContentProviderOperation.newUpdate(asSyncAdapterUri(withAppendedId));
            // Only the server's updated time is written back; other local columns are kept.
            newUpdate.withValue("updated", toDoList.getUpdated()).withValue("dirty", 0);
            operations.add(newUpdate.build());
        }
        return true;
    }

    /**
     * Sends dirty list settings to the server one row at a time, with the same skip rules as
     * pushDirtyItems: lists deleted this pass are ignored, and lists not pushed this pass must
     * belong to the account. Each accepted save queues dirty=0 for its row; failures leave it
     * dirty.
     */
    private void pushDirtySettings(int accountId, Set<Long> deletedListIds, HashMap<Long, String> listServerIds, ArrayList<ContentProviderOperation> operations) {
        Cursor cursor = null;
        try {
            // All dirty settings rows are read regardless of account; ownership is checked per row
            // below.
            cursor = this.contentResolver.query(asSyncAdapterUri(ListSettingsTable.CONTENT_URI), new String[]{"_id", "listId", "visibility", "alerts"}, "dirty=1", null, null);
            while (cursor.moveToNext()) {
                long settingsId = cursor.getLong(0);
                long listId = cursor.getLong(1);
                int visibility = cursor.getInt(2);
                int alerts = cursor.getInt(3);
                String listServerId = listServerIds.get(listId);
                if (deletedListIds.contains(listId)) {
                    continue;
                }
                if (!listServerIds.containsKey(listId)) {
                    // The list was not pushed in this pass, so look it up locally; it must belong to this account.
                    boolean ownList = false;
                    Cursor listCursor = null;
                    try {
                        listCursor = this.contentResolver.query(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId), new String[]{"accountId", "serverId"}, null, null, null);
                        if (listCursor.moveToNext()) {
                            int listAccountId = listCursor.getInt(0);
                            listServerId = listCursor.getString(1);
                            ownList = listAccountId == accountId;
                        }
                    } finally {
                        if (listCursor != null) {
                            listCursor.close();
                        }
                    }
                    if (!ownList) {
                        continue;
                    }
                }
                // Settings need the list's server id; a list never pushed is left for a later
                // pass, with its settings still dirty.
                if (TextUtils.isEmpty(listServerId)) {
                    Log.e("ToDosSyncAdapter", "Could not find the list server ID to send settings " + settingsId);
                    continue;
                }
                try {
                    Log.d("ToDosSyncAdapter", "Sending settings changes to " + listServerId);
                    boolean receiveNotifs;
                    // Only the value 1 counts as on, for both alerts and visibility; any other
                    // stored value is sent as off.
                    if (alerts == 1) {
                        receiveNotifs = true;
                    } else {
                        receiveNotifs = false;
                    }
                    boolean visible;
                    if (visibility == 1) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    // The first constructor argument is passed as null, and the list is identified
                    // by its server id.
                    if (new ToDoListSettings(null, listServerId, receiveNotifs, visible).save(getContext())) {
                        operations.add(ContentProviderOperation.newUpdate(asSyncAdapterUri(ContentUris.withAppendedId(ListSettingsTable.CONTENT_URI, settingsId))).withValue("dirty", Integer.valueOf(0)).build());
                    } else {
                        Log.e("ToDosSyncAdapter", "Could not sync list settings to server");
                    }
                } catch (ApiException e) {
                    Log.e("ToDosSyncAdapter", "Could not sync list settings to server", e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pushes one changed item named by a URI and writes the outcome straight to the provider
     * rather than through a batch. Only items that already have a serverId are handled; a new item
     * returns false, so onPerformSync falls back to the full sync that can create it.
     */
    private boolean pushItemChange(Uri uri) {
        boolean synced = false;
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(asSyncAdapterUri(uri), new String[]{"serverId", "deleted", "text", "created", "updated", "completed", "completedBy"}, null, null, null);
            if (cursor.moveToNext()) {
                String serverId = cursor.getString(0);
                if (!TextUtils.isEmpty(serverId)) {
                    ToDoItem toDoItem = new ToDoItem(serverId);
                    int deleted = cursor.getInt(1);
                    // Content fields are copied only for items still present; a deleted item is
                    // sent by server id alone.
                    if (deleted == 0) {
                        toDoItem.setTitle(cursor.getString(2));
                        toDoItem.setCreated(cursor.getLong(3));
                        long updated = cursor.getLong(4);
                        toDoItem.setUpdated(updated);
                        if (cursor.getInt(5) == 1) {
                            toDoItem.setCompleted(true, cursor.getString(6), updated);
                        }
                    }
                    try {
                        // deleted is treated as a flag, so any positive value takes the delete
                        // path.
                        if (deleted > 0) {
                            if (toDoItem.delete(getContext())) {
                                this.contentResolver.delete(asSyncAdapterUri(uri), null, null);
                                synced = true;
                            }
                        } else {
                            // A null list id is passed, since the item already exists on the
                            // server.
                            ToDoItem savedItem = toDoItem.save(getContext(), null);
                            if (savedItem != null) {
                                ContentValues contentValues = toContentValues(savedItem);
                                contentValues.put("dirty", Integer.valueOf(0));
                                // Server values are written back with dirty=0; a null save result
                                // leaves the row dirty and returns false.
                                this.contentResolver.update(asSyncAdapterUri(uri), contentValues, null, null);
                                synced = true;
                            }
                        }
                    } catch (ApiException e) {
                        Log.e("ToDosSyncAdapter", "Unable to delete item", e);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return synced;
    }

    /**
     * Entry point called by the sync framework on a worker thread. The account row is matched by
     * the account name in the userId column, and its _id, lastSynced and version feed every later
     * step.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i("ToDosSyncAdapter", "Beginning synchronization for " + account.name);
        int accountId;
        long lastSynced;
        String version;
        Cursor cursor = null;
        try {
            cursor = this.contentResolver.query(AccountsTable.CONTENT_URI, new String[]{"_id", "lastSynced", "version"}, "userId=?", new String[]{account.name}, null);
            if (cursor.moveToNext()) {
                accountId = cursor.getInt(0);
                lastSynced = cursor.getLong(1);
                version = cursor.getString(2);
            } else {
                // No account row yields accountId -1, which ends the sync with a database error.
                version = "";
                lastSynced = 0L;
                accountId = -1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (accountId < 0) {
            Log.e("ToDosSyncAdapter", "Account does not exist anymore " + account.name);
            syncResult.databaseError = true;
        } else if (!DisplayUtils.isNetworkAvailable(getContext())) {
            // Without a network the sync returns without setting any flag in syncResult.
            Log.e("ToDosSyncAdapter", "No network connection. Ignoring sync request");
        } else {
            boolean handled = false;
            // Targeted requests are checked in a fixed order, and only the first matching extra is
            // used: push type, changed item URI, list server id, list URI.
            if (extras.containsKey("com.miritec.push.TYPE")) {
                String pushType = extras.getString("com.miritec.push.TYPE");
                PushNotificationType type = PushNotificationType.fromString(pushType);
                // The list's server id is read from the extra keyed USER_ID; circleId is only
                // logged.
                String listServerId = extras.getString("com.miritec.push.USER_ID");
                String circleId = extras.getString("com.miritec.push.CIRCLE_ID");
                Log.d("ToDosSyncAdapter", "Sync due to push " + pushType);
                Log.d("ToDosSyncAdapter", "list ID " + listServerId);
                Log.d("ToDosSyncAdapter", "circle ID " + circleId);
                // An empty list id, or any push type other than list created, updated or deleted,
                // leaves handled false and falls through to the full sync.
                if (!TextUtils.isEmpty(listServerId)) {
                    switch (type) {
                        case TYPE_LIST_CREATED:
                        case TYPE_LIST_UPDATED:
                            handled = pullListFromServer((long) accountId, listServerId);
                            // An update also notifies item observers, since queueListUpdate
                            // rewrites the list's items.
                            if (handled && type == PushNotificationType.TYPE_LIST_UPDATED) {
                                this.contentResolver.notifyChange(ItemsTable.CONTENT_URI, null);
                            }
                            break;
                        case TYPE_LIST_DELETED:
                            // The local list is deleted by serverId and counts as handled only
                            // when exactly one row was removed, so zero or several matches trigger
                            // the full sync.
                            handled = this.contentResolver.delete(asSyncAdapterUri(ListsTable.CONTENT_URI), "serverId=?", new String[]{listServerId}) == 1;
                            break;
                        default:
                            break;
                    }
                    if (handled) {
                        this.contentResolver.notifyChange(ListsTable.NOTIFY_URI, null);
                    }
                }
            } else if (extras.containsKey("EXTRA_REQ_SYNC_CHANGED_TODO_ITEM_URI")) {
                Uri uri = Uri.parse(extras.getString("EXTRA_REQ_SYNC_CHANGED_TODO_ITEM_URI"));
                handled = pushItemChange(uri);
                Log.d("ToDosSyncAdapter", "Syncing changes to item " + uri + " result " + handled);
            } else if (extras.containsKey("EXTRA_REQ_SYNC_TODO_LIST_SERVER_ID")) {
                handled = pullListFromServer((long) accountId, extras.getString("EXTRA_REQ_SYNC_TODO_LIST_SERVER_ID"));
                if (handled) {
                    this.contentResolver.notifyChange(ItemsTable.CONTENT_URI, null);
                    this.contentResolver.notifyChange(ListsTable.NOTIFY_URI, null);
                }
            } else if (extras.containsKey("EXTRA_REQ_SYNC_TODO_LIST_URI")) {
                handled = syncItemFromUri(accountId, Uri.parse(extras.getString("EXTRA_REQ_SYNC_TODO_LIST_URI")), account.name);
            }
            // Fall back to a full sync when the targeted request could not be handled
            if (!handled) {
                Log.i("ToDosSyncAdapter", "Sending changes to server");
                // Local changes are pushed before server changes are pulled, so local edits reach
                // the server and are marked clean before the pull rewrites rows from server
                // copies.
                pushLocalChanges(accountId, account.name);
                Log.i("ToDosSyncAdapter", "Retrieving changes from server");
                // lastSynced and version are the values read at the start of the sync; the push
                // step does not change them.
                pullServerChanges(accountId, account.name, lastSynced, version);
            }
            Log.i("ToDosSyncAdapter", "Synchronization completed for " + account.name);
        }
    }
}
