/*
 * Syncs reminders both ways between the local provider and the server for the account that
 * SyncService maps to the signed-in user. Pushing reads the dirty rows and creates, updates or
 * deletes each on the server, then writes back serverId and the dirty flag. Pulling reads one
 * circle's reminders, updates local rows that have no pending changes, inserts new ones, and
 * deletes synced rows the server no longer lists. syncAll pushes before it pulls, and the three
 * entry points are synchronized so runs never overlap.
 */
package com.miritec.android.reminders;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the signed-in user's local reminder changes to the server and takes the server's
 * reminders of the user's circles into the local store. SyncService runs it for its queued
 * requests; the system may run it through onPerformSync.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "RemindersSyncAdapter";
    private static final String REMINDERS_URL = "https://api.example/v3/circles/%s/reminders";
    private static final String REMINDER_URL = REMINDERS_URL + "/%s";
    /**
     * push reads these columns by index: 0 _id, 1 serverId, 2 circleId, 3 title, 4 startDateTime,
     * 5 repeatOption, 6 locationData, 7 usersToRemind, 8 timeZone, 9 lastCompletedDateTime, 10
     * deleted.
     */
    private static final String[] PUSH_PROJECTION = {"_id", "serverId", "circleId", "title", "startDateTime",
            "repeatOption", "locationData", "usersToRemind", "timeZone", "lastCompletedDateTime", "deleted"};

    private final Context context;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        syncAll();
    }

    private long accountId() {
        return SyncService.getAccountId(context, UserManager.getInstance(context).getUserId());
    }

    /** Sends every pending change, then pulls the reminders of all the user's circles. */
    synchronized void syncAll() {
        long accountId = accountId();
        // A negative id means there is no account for the user, so nothing is sent or pulled.
        if (accountId < 0) {
            return;
        }
        pushChanges(accountId);
        Circles circles = CircleManager.getInstance(context).getCircles();
        if (circles != null) {
            for (Circle circle : circles) {
                pull(accountId, circle.getId());
            }
        }
        // Asks ReminderLocationService for a location check once the local store has been brought
        // up to date.
        ReminderLocationService.requestLocationCheck(context);
    }

    /**
     * Sends the pending change of the reminder and any other still waiting (SyncService drops a
     * request for one reminder while another is queued).
     */
    synchronized void syncReminder(long reminderId) {
        long accountId = accountId();
        if (accountId >= 0) {
            pushChanges(accountId);
        }
    }

    /** Pulls the reminders of the circle just made active. */
    synchronized void syncCircle(String circleId) {
        long accountId = accountId();
        // Nothing is pulled when there is no account or no active circle.
        if (accountId >= 0 && !TextUtils.isEmpty(circleId)) {
            pull(accountId, circleId);
        }
    }

    private void pushChanges(long accountId) {
        Cursor cursor = context.getContentResolver().query(ReminderContract.CONTENT_URI, PUSH_PROJECTION,
                "accountId=? AND dirty=1", new String[] {Long.toString(accountId)}, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            try {
                // A failure on one row is logged and the loop moves on. The row keeps dirty=1, so
                // the next push retries it.
                push(cursor);
            } catch (IOException | JSONException e) {
                Logger.error(TAG, "Error! Reminder " + cursor.getLong(0) + " not sent", e);
            }
        }
        cursor.close();
    }

    private void push(Cursor c) throws IOException, JSONException {
        ContentResolver resolver = context.getContentResolver();
        Uri row = ContentUris.withAppendedId(ReminderContract.CONTENT_URI, c.getLong(0));
        String serverId = c.getString(1);
        String circleId = c.getString(2);
        // For a row marked deleted: if it never reached the server (no serverId) it is just
        // removed locally. Otherwise it is removed only after the server confirms the delete or
        // answers 404; any other answer keeps it for a retry.
        if (c.getInt(10) == 1) {
            if (serverId != null) {
                ApiResponse response = ApiClient.delete(context, String.format(REMINDER_URL, circleId, serverId));
                if (!HttpStatusUtils.isSuccess(response.statusCode) && response.statusCode != 404) {
                    return;
                }
            }
            resolver.delete(row, null, null);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", c.getString(3));
        // an empty value clears the field on the server
        params.put("startDateTime", c.isNull(4) ? "" : Long.toString(c.getLong(4)));
        params.put("repeatOption", Integer.toString(c.getInt(5)));
        params.put("locationData", c.isNull(6) ? "" : c.getString(6));
        params.put("usersToRemind", c.getString(7));
        params.put("timeZone", c.getString(8));
        // A row without serverId is created on the server; one with serverId is updated.
        ApiResponse response = serverId == null
                ? ApiClient.create(context, String.format(REMINDERS_URL, circleId), params)
                : ApiClient.update(context, String.format(REMINDER_URL, circleId, serverId), params);
        // An update answered with 404 drops the local row, even though it held unsent edits.
        if (serverId != null && response.statusCode == 404) {
            // deleted on the server meanwhile
            resolver.delete(row, null, null);
            return;
        }
        // The row stays dirty and is retried on the next push.
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            Logger.error(TAG, "Error! Reminder not sent: " + response.message);
            return;
        }
        serverId = response.json.getString("id");
        // Locally, done means lastCompletedDateTime is set. When this differs from the server's
        // done flag, it is posted to /done as "1" or "0".
        boolean done = !c.isNull(9);
        if (done != response.json.optBoolean("done")) {
            Map<String, String> doneParams = new HashMap<String, String>();
            doneParams.put("done", done ? "1" : "0");
            response = ApiClient.post(context, String.format(REMINDER_URL, circleId, serverId) + "/done", doneParams);
        }
        ContentValues values = new ContentValues();
        values.put("serverId", serverId);
        // dirty is cleared only if the last call succeeded: the done post when one was made,
        // otherwise the create or update. serverId is stored either way, so a retry after a failed
        // done post updates the reminder instead of creating it again.
        values.put("dirty", HttpStatusUtils.isSuccess(response.statusCode) ? 0 : 1);
        resolver.update(row, values, null, null);
    }

    private void pull(long accountId, String circleId) {
        JSONArray reminders;
        try {
            ApiResponse response = ApiClient.get(context, String.format(REMINDERS_URL, circleId));
            if (!HttpStatusUtils.isSuccess(response.statusCode)) {
                Logger.error(TAG, "Error! Reminders of circle " + circleId + " not read: " + response.message);
                return;
            }
            // On a failed read, the method returns before the deletion pass, so an error never
            // empties the circle's reminders.
            reminders = response.json.getJSONArray("reminders");
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "Error! Reminders of circle " + circleId + " not read", e);
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String account = Long.toString(accountId);
        HashSet<String> serverIds = new HashSet<String>();
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            // Entries without an id are skipped and are not added to serverIds.
            String serverId = reminder == null ? null : reminder.optString("id", null);
            if (serverId == null) {
                continue;
            }
            // Every listed id is recorded, including ids of local rows that are dirty, so none of
            // them is deleted below.
            serverIds.add(serverId);
            ContentValues values = toValues(reminder);
            values.put("accountId", accountId);
            values.put("circleId", circleId);
            values.put("serverId", serverId);
            boolean done = reminder.optBoolean("done");
            Cursor local = resolver.query(ReminderContract.CONTENT_URI, new String[] {"_id", "dirty", "lastCompletedDateTime"},
                    "accountId=? AND serverId=?", new String[] {account, serverId}, null);
            if (local != null && local.moveToFirst()) {
                // local changes not sent yet win
                if (local.getInt(1) == 0) {
                    // Completion from the server: not done clears both completion columns. Done
                    // with no local completion takes the server's "updated" milliseconds as
                    // seconds (5000 becomes 5). Done with a local completion keeps the local
                    // value.
                    if (!done) {
                        values.putNull("lastCompletedDateTime");
                        values.putNull("lastCompletedBy");
                    } else if (local.isNull(2)) {
                        values.put("lastCompletedDateTime", reminder.optLong("updated") / 1000);
                    }
                    resolver.update(ContentUris.withAppendedId(ReminderContract.CONTENT_URI, local.getLong(0)), values, null, null);
                }
            } else {
                // A new row takes the column defaults, dirty=0 and deleted=0, so it counts as
                // synced.
                if (done) {
                    values.put("lastCompletedDateTime", reminder.optLong("updated") / 1000);
                }
                resolver.insert(ReminderContract.CONTENT_URI, values);
            }
            if (local != null) {
                local.close();
            }
        }
        // reminders the server no longer has
        Cursor synced = resolver.query(ReminderContract.CONTENT_URI, new String[] {"_id", "serverId"},
                "accountId=? AND circleId=? AND serverId IS NOT NULL AND dirty=0", new String[] {account, circleId}, null);
        if (synced != null) {
            while (synced.moveToNext()) {
                // Only rows that have a serverId and no pending changes are candidates. Unsent new
                // rows and unsent edits survive even when the server does not list them.
                if (!serverIds.contains(synced.getString(1))) {
                    resolver.delete(ContentUris.withAppendedId(ReminderContract.CONTENT_URI, synced.getLong(0)), null, null);
                }
            }
            synced.close();
        }
    }

    /** The local columns of a server reminder. */
    private static ContentValues toValues(JSONObject reminder) {
        ContentValues values = new ContentValues();
        // JSONObject.isNull is true for a missing key as well as for JSON null, so both store a
        // null start time.
        Long start = reminder.isNull("startDateTime") ? null : reminder.optLong("startDateTime");
        JSONObject location = reminder.optJSONObject("locationData");
        JSONArray users = reminder.optJSONArray("usersToRemind");
        values.put("title", reminder.optString("title"));
        values.put("creatorId", reminder.optString("creatorId", null));
        values.put("startDateTime", start);
        values.put("repeatOption", reminder.optInt("repeatOption"));
        values.put("locationData", location == null ? null : location.toString());
        // usersToRemind is never stored as null: an absent array becomes "[]".
        values.put("usersToRemind", users == null ? "[]" : users.toString());
        values.put("timeZone", reminder.optString("timeZone", null));
        return values;
    }
}
