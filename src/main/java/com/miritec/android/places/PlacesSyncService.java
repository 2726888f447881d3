/*
 * Runs each intent on the IntentService worker thread, one after another: upload posts every dirty
 * row of the circle and marks it clean on success, then, unless uploadOnly, download rebuilds the
 * circle's rows from the server's alerts and the cached circle's members and places. Rows are
 * matched by circle, member and place. Any exception ends that intent's sync and is only logged;
 * rows already marked clean stay clean.
 */
package com.miritec.android.places;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Place;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the place alerts of PlacesProvider and the server in step for a circle: the rows changed
 * on this device (dirty) are sent first, then the circle's alerts are read back, one row per
 * other member and place of the circle.
 */
public class PlacesSyncService extends IntentService {
    private static final String LOG_TAG = "PlacesSyncService";
    private static final String ALERTS_URL = "https://api.example/v3/circles/%s/places/alerts";
    private static final String EXTRA_CIRCLE_ID = "circleId";
    private static final String EXTRA_UPLOAD_ONLY = "uploadOnly";

    public PlacesSyncService() {
        super("PlacesSyncService");
    }

    /**
     * Syncs the circle's place alerts; with uploadOnly only the local changes are sent.
     */
    public static void startSync(Context context, String circleId, boolean uploadOnly) {
        // A null or empty circle id starts nothing.
        if (TextUtils.isEmpty(circleId)) {
            return;
        }
        Intent intent = new Intent(context, PlacesSyncService.class);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_UPLOAD_ONLY, uploadOnly);
        // IntentService queues intents, so repeated calls sync one after another rather than at
        // once.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        try {
            upload(circleId);
            if (!intent.getBooleanExtra(EXTRA_UPLOAD_ONLY, false)) {
                download(circleId);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Place alerts of " + circleId + " not synced", e);
        }
    }

    private void upload(String circleId) throws Exception {
        ContentResolver cr = getContentResolver();
        // The column order is relied on below: index 0 is _id, 1 member_id, 2 place_id, 3 arrives,
        // 4 leaves.
        Cursor cursor = cr.query(PlacesProvider.CONTENT_URI, new String[] {"_id", "member_id", "place_id", "arrives", "leaves"},
                "circle_id = ? AND dirty = 1", new String[] {circleId}, null);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("placeId", cursor.getString(2));
                params.put("userId", cursor.getString(1));
                params.put("arrives", cursor.getString(3));
                params.put("leaves", cursor.getString(4));
                // A row whose post gets a failing status stays dirty and is sent on the next sync;
                // an IOException instead ends the whole upload and skips download.
                if (HttpStatusUtils.isSuccess(ApiClient.post(this, String.format(ALERTS_URL, circleId), params).statusCode)) {
                    ContentValues values = new ContentValues();
                    values.put("dirty", false);
                    cr.update(PlacesProvider.CONTENT_URI, values, "_id = ?", new String[] {cursor.getString(0)});
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void download(String circleId) throws Exception {
        Circle circle = CircleManager.getInstance(this).getCircle(circleId);
        // Without the circle in the cache or its places data the local rows are left as they are,
        // since rows are built from that data.
        if (circle == null || !circle.hasPlacesData()) {
            return;
        }
        // Any answer without a members array, such as an error body, leaves the map empty, so
        // every rebuilt row gets arrives and leaves false.
        JSONArray members = ApiClient.get(this, String.format(ALERTS_URL, circleId)).json.optJSONArray("members");
        Map<String, JSONObject> alerts = new HashMap<String, JSONObject>();
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            JSONArray list = member.getJSONArray("alerts");
            for (int j = 0; j < list.length(); j++) {
                // Keys join member and place ids with |: member m1's alert on place p1 is stored
                // under m1|p1, the key looked up below.
                alerts.put(member.getString("memberId") + "|" + list.getJSONObject(j).getString("placeId"), list.getJSONObject(j));
            }
        }
        ContentResolver cr = getContentResolver();
        // Rows still dirty were not accepted by the server and stay as the user set them.
        cr.delete(PlacesProvider.CONTENT_URI, "circle_id = ? AND dirty = 0", new String[] {circleId});
        String userId = UserManager.getInstance(this).getUserId();
        for (FamilyMember member : circle.getFamilyMembers()) {
            // The signed-in user and invited members get no rows; every other member gets one row
            // per place of the circle.
            if (member.getId().equals(userId) || member.getState() == FamilyMember.State.INVITED) {
                continue;
            }
            for (Place place : circle.getPlaces()) {
                JSONObject alert = alerts.get(member.getId() + "|" + place.getPid());
                ContentValues values = new ContentValues();
                values.put("circle_id", circleId);
                values.put("member_id", member.getId());
                values.put("place_id", place.getPid());
                values.put("place_name", place.getName());
                values.put("place_type", place.type);
                // A pair with no server alert gets a row with both flags false, so the table holds
                // the whole member-place grid.
                values.put("arrives", alert != null && alert.optBoolean("arrives"));
                values.put("leaves", alert != null && alert.optBoolean("leaves"));
                Cursor dirty = cr.query(PlacesProvider.CONTENT_URI, new String[] {"_id"},
                        "circle_id = ? AND member_id = ? AND place_id = ?", new String[] {circleId, member.getId(), place.getPid()}, null);
                // After the delete of clean rows only dirty ones remain, so a match here is a
                // local change not yet accepted; it is kept and the server's values are not
                // inserted beside it.
                if (dirty.getCount() == 0) {
                    cr.insert(PlacesProvider.CONTENT_URI, values);
                }
                dirty.close();
            }
        }
    }
}
