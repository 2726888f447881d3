package com.miritec.android.reminders;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.ReminderData;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a new reminder in the local store, under the signed-in user's account and the current
 * circle, then asks SyncService to send it to the server.
 */
class CreateReminderTask extends Thread {
    private static final String TAG = "CreateReminderTask";

    private final Context context;
    private final ReminderData reminder;
    private final CircleManager circleManager;
    private final UserManager userManager;

    CreateReminderTask(Activity activity, ReminderData reminder, CircleManager circleManager, UserManager userManager) {
        super(TAG);
        this.context = activity.getApplicationContext();
        this.reminder = reminder;
        this.circleManager = circleManager;
        this.userManager = userManager;
    }

    @Override
    public void run() {
        String userId = userManager.getUserId();
        long accountId = SyncService.getAccountId(context, userId);
        if (accountId < 0) {
            return;
        }
        ContentValues values = toValues(reminder);
        values.put("accountId", accountId);
        values.put("circleId", circleManager.getCurrentCircleId());
        values.put("creatorId", userId);
        values.put("dirty", 1);
        Uri uri = context.getContentResolver().insert(ReminderContract.CONTENT_URI, values);
        if (uri == null) {
            Logger.error(TAG, "Error! The reminder could not be stored");
            return;
        }
        requestSync(context, ContentUris.parseId(uri));
    }

    /**
     * The columns a ReminderData sets (read through its JSON, which leaves out what isn't set):
     * title, startDateTime (s, null for none), repeatOption, locationData and usersToRemind (JSON)
     * and timeZone when given.
     */
    static ContentValues toValues(ReminderData reminder) {
        ContentValues values = new ContentValues();
        try {
            JSONObject json = new JSONObject(ApiClient.getInstance().toJson(reminder));
            Long start = json.isNull("startDateTime") ? null : json.getLong("startDateTime");
            JSONObject location = json.optJSONObject("locationData");
            JSONArray users = json.optJSONArray("usersToRemind");
            values.put("title", json.optString("title"));
            values.put("startDateTime", start);
            values.put("repeatOption", json.optInt("repeatOption"));
            values.put("locationData", location == null ? null : location.toString());
            values.put("usersToRemind", users == null ? "[]" : users.toString());
            if (json.has("timeZone")) {
                values.put("timeZone", json.getString("timeZone"));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error! Unreadable reminder", e);
        }
        return values;
    }

    /**
     * Asks SyncService to send the reminder's change, and ReminderLocationService to look again at
     * the location reminders.
     */
    static void requestSync(Context context, long reminderId) {
        Bundle extras = new Bundle();
        extras.putString("sync_reminder_id", Long.toString(reminderId));
        SyncService.requestSync(context, extras);
        ReminderLocationService.requestLocationCheck(context);
    }
}
