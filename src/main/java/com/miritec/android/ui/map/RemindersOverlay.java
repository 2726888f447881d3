/*
 * Shows the active circle's location reminders on a Google map, each as a shaded radius circle
 * with a centered pin, and a custom info window that opens the reminder editor when tapped. On
 * resume, or on a circle switch, refresh resolves the reminders account id and then starts or
 * restarts a cursor loader. If the id is unknown, CheckAccountTask looks up or creates the account
 * row off the UI thread first. onLoadFinished removes the old shapes and rebuilds them from the
 * cursor, and mMarkerDataMap, keyed by marker id, links each tapped pin back to its reminder.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.ReminderLocation;
import com.miritec.android.reminders.AccountUris;
import com.miritec.android.reminders.EditReminderActivity;
import com.miritec.android.reminders.ReminderContract;
import com.miritec.android.ui.map.base.BaseMapOverlay;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class RemindersOverlay extends BaseMapOverlay implements LoaderCallbacks<Cursor> {
    private static final String TAG = "RemindersOverlay";
    private static final int LOADER_ID_REMINDERS = 0;

    private final LayoutInflater mInflater;
    /**
     * Keyed by Marker.getId() so getInfoWindow and onInfoWindowClick can find the reminder behind
     * a tapped pin; it is emptied and refilled on every load.
     */
    private HashMap<String, LocationReminderData> mMarkerDataMap;
    private String mUserId;

    /**
     * -1 means the account row is not yet resolved; refresh uses this to choose between starting
     * the loader directly and running CheckAccountTask first, which sets it from its background
     * thread.
     */
    long mAccountId = -1;
    /**
     * Read once at construction and replaced only by invalidateData when a non-empty active circle
     * id arrives; it is a loader query argument and an input to the info window's recipients text.
     */
    private String mCircleId = mCirclesManager.getActiveCircleId();

    /**
     * Per-reminder state built in onLoadFinished: the parsed row fields plus the circle and marker
     * added to the map, which clear later removes.
     */
    static class LocationReminderData {
        int reminderId;
        String title;
        ReminderLocation rLocation;
        String[] selectedUsers;
        Circle circle;
        Marker marker;
    }

    public RemindersOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);

        // A missing id is only logged; construction goes on and the loader query later runs with
        // whatever value is held.
        if(TextUtils.isEmpty(mCircleId)) {
            Logger.e(TAG, "init error, Active CircleId not available!");
        }

        mUserId = mUserManager.getActiveUserId();
        if(TextUtils.isEmpty(mUserId)) {
            Logger.e(TAG, "init error, Active UserId not available!");
        }

        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMarkerDataMap = new HashMap<String, RemindersOverlay.LocationReminderData>();
    }

    /**
     * Removes every shape from the map before emptying the map, so a reload leaves no stale
     * circles or pins on screen.
     */
    private void clear() {
        if(mMarkerDataMap != null) {
            for (LocationReminderData data : mMarkerDataMap.values()) {
                Logger.d(TAG, "Removing: " + data.reminderId);
                if(data.circle != null) {
                    data.circle.remove();
                }
                if(data.marker != null) {
                    data.marker.remove();
                }
            }
            mMarkerDataMap.clear();
        }
    }

    /**
     * Builds a borderless gray circle of the reminder's radius and a pin whose 0.5,0.5 anchor
     * centers the icon on the point, then stores both handles in data so they can later be moved
     * or removed.
     */
    private void createMarkerAndAddToMaps(GoogleMap map, LocationReminderData data) {
        ReminderLocation rLocation = data.rLocation;
        LatLng latLong = new LatLng(rLocation.getLatitude(),
                rLocation.getLongitude());

        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLong);
        circleOptions.fillColor(mActivity.getResources().getColor(R.color.reminder_gray_alpha));
        circleOptions.radius(rLocation.getRadius());
        circleOptions.strokeWidth(0);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(latLong);
        markerOptions.visible(true);
        markerOptions.draggable(false);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_reminders_pin));

        data.circle = map.addCircle(circleOptions);
        data.marker = map.addMarker(markerOptions);
    }

    /**
     * An existing loader is restarted so onCreateLoader runs again with the current mAccountId and
     * mCircleId; initLoader alone would keep the existing loader and its old query arguments.
     */
    final void initLoader() {
        Loader<Cursor> existingLoader = mActivity.getSupportLoaderManager().getLoader(LOADER_ID_REMINDERS);
        if(existingLoader != null) {
            mActivity.getSupportLoaderManager().restartLoader(LOADER_ID_REMINDERS, null, this);
        } else {
            mActivity.getSupportLoaderManager().initLoader(LOADER_ID_REMINDERS, null, this);    
        }
    }

    /**
     * Once the account id is known the query starts at once; otherwise CheckAccountTask resolves
     * the id and starts the loader from onPostExecute.
     */
    private void refresh() {
        if(mAccountId >= 0) {
            initLoader();
        } else {
            new CheckAccountTask(UserManager.getInstance(mActivity)).execute();
        }
    }

    /**
     * Moves the existing shapes to the reminder's current coordinates without recreating them; a
     * null circle or marker is skipped.
     */
    private void updateMarkerOnMap(LocationReminderData data) {
        ReminderLocation rLocation = data.rLocation;
        LatLng latLong = new LatLng(rLocation.getLatitude(),
                rLocation.getLongitude());
        if(data.circle != null) {
            data.circle.setCenter(latLong);
        }
        if(data.marker != null) {
            data.marker.setPosition(latLong);
        }
    }

    /**
     * Looks up the reminders account row for the active user off the UI thread, inserting one when
     * none exists, and stores its _id in mAccountId before the loader is started.
     */
    class CheckAccountTask extends AsyncTask<Void, Void, Account> {

        private UserManager mUserManager;
        public CheckAccountTask(UserManager userManager) {
            mUserManager = userManager;
        }

        @Override
        protected Account doInBackground(Void... params) {
            String userId = mUserManager.getActiveUserId();
            Account account = new Account(userId, "com.miritec.android.reminders");
            ContentResolver cr = mActivity.getContentResolver();

            Cursor cursor = cr.query(AccountUris.CONTENT_URI, new String[] { "_id" },
                    "userId=?", new String[] { userId }, null);

            // Only the first matching row is used. With no row, the new id is parsed from the last
            // segment of the returned Uri, so a Uri ending in /7 gives 7; a null Uri leaves
            // mAccountId at -1.
            if (cursor != null && cursor.moveToNext()) {
                mAccountId = cursor.getLong(0);

            } else {
                ContentValues values = new ContentValues();
                values.put("userId", userId);

                Uri resultUri = cr.insert(AccountUris.CONTENT_URI, values);
                if(resultUri != null) {
                    mAccountId = ContentUris.parseId(resultUri);
                }
            }
            // The cursor is closed whichever branch ran.
            if(cursor != null) {
                cursor.close();
            }

            return account;
        }

        @Override
        public void onPostExecute(Account account) {
            // onPostExecute runs on the UI thread after doInBackground has stored mAccountId, so
            // the loader query sees the resolved id.
            initLoader();
        }
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Returns null for markers this overlay did not create.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        LocationReminderData data = mMarkerDataMap.get(marker.getId());
        if (data == null) {
            return null;
        }

        View view = mInflater.inflate(R.layout.view_map_reminder_info, null);

        TextView titleTxt = (TextView) view.findViewById(R.id.title);
        titleTxt.setText(data.title);

        TextView infoTxt = (TextView) view.findViewById(R.id.info1);
        String locationName = null;

        // Only the part before the first comma is shown, so "Home, 1 Main St" becomes "Home"; a
        // comma at index 0 keeps the whole name. With no name, the text is built from the latitude
        // and longitude instead.
        locationName = data.rLocation.getName();
        if(!TextUtils.isEmpty(locationName)) {
            int idx = locationName.indexOf(',');
            if(idx > 0 && idx < locationName.length()) {
                locationName = locationName.substring(0, idx);
            }
        } else {
            locationName = mActivity.getResources().getString(
                    R.string.location_at, data.rLocation.getLatitude(), data.rLocation.getLongitude());
        }

        // Every value other than 2 falls through to the arriving text.
        int type = data.rLocation.getTransitionAlert();
        String info;
        // 2 = alert on leaving the location
        if(type != 2) {
            info = mActivity.getResources().getString(R.string.location_arriving, locationName);
        } else {
            info = mActivity.getResources().getString(R.string.location_leaving, locationName);
        }
        infoTxt.setText(info);

        TextView infoTxt2 = (TextView) view.findViewById(R.id.info2);

        // Recipients text comes from the current circle's members and the reminder's selected user
        // ids; selectedUsers may be null when its parsing failed in onLoadFinished.
        ArrayList members = DisplayUtils.getCircleMembers(mActivity, mCircleId, mUserId);
        String sSendTo = DisplayUtils.getSelectedUsersText(mActivity, mCircleId, members,
                data.selectedUsers);

        infoTxt2.setText(sSendTo);

        return view;
    }

    @Override
    public boolean onInfoWindowClick(Marker marker) {
        // Tapping the info window opens the editor for that reminder with request code 0;
        // returning true reports the click as handled.
        LocationReminderData data = mMarkerDataMap.get(marker.getId());
        if(data == null) {
            return false;
        }
        EditReminderActivity.startForResult(mActivity, 0, data.reminderId);
        return true;
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so changes to reminders made while the map was not resumed show
        // up on return.
        super.onResume();
        refresh();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
        case LOADER_ID_REMINDERS:
            if(TextUtils.isEmpty(mCircleId)) {
                Logger.e(TAG, "onCreateLoader error, Active CircleId not available!");
            }
            // Matches only undeleted reminders with location data in this account and circle that
            // either repeat or were never completed, so a one-off reminder drops off the map once
            // lastCompletedDateTime is set.
            String sel = "accountId=? AND circleId=? AND locationData IS NOT NULL AND deleted=0 AND (repeatOption>0 OR lastCompletedDateTime IS NULL)";
            String[] selArgs = new String[] { Long.toString(mAccountId), mCircleId };
            // Projection order matters: onLoadFinished reads the first four columns by position.
            cursorLoader = new CursorLoader(mActivity, ReminderContract.CONTENT_URI,
                    new String[] { 
                    "_id",
                    "title",
                    "locationData",
                    "usersToRemind",
                    "repeatOption",
                    "lastCompletedDateTime" },
                    sel, selArgs, null);
            break;
        }

        // Null for any id other than LOADER_ID_REMINDERS.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case LOADER_ID_REMINDERS:
            // Existing shapes are removed before rebuilding, so each load fully replaces what is
            // drawn.
            this.clear();
            if(cursor != null) {
                // Rewinding to -1 makes the loop start at the first row even if the cursor was
                // moved before.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    int col = 0;

                    int reminderId = cursor.getInt(col++);
                    String title = cursor.getString(col++);
                    String json = cursor.getString(col++);
                    String selectedUsersJson = cursor.getString(col++);

                    // A row whose location JSON cannot be parsed is skipped and draws nothing.
                    ReminderLocation rLocation = ApiClient.getInstance().fromJson(json, ReminderLocation.class);
                    if(rLocation == null) {
                        Logger.e(TAG, "Unable to convert json representation to ReminderLocation object");
                        continue;
                    }

                    String[] selectedUsers = null;
                    // If the recipients JSON fails to parse, the reminder is still drawn, with
                    // selectedUsers left null.
                    try {
                        selectedUsers = DisplayUtils.parseUsersToRemind(selectedUsersJson);
                    } catch (JSONException e) {
                        Logger.e(TAG, "Error! unable to read users to remind!");
                    }

                    LocationReminderData data = new LocationReminderData();
                    data.reminderId = reminderId;
                    data.title = title;
                    data.rLocation = rLocation;
                    data.selectedUsers = selectedUsers;

                    createMarkerAndAddToMaps(mMap, data);

                    Logger.d(TAG, "adding: " + data.reminderId);
                    // The marker id assigned by the map becomes the key, since the info window
                    // callbacks receive the marker.
                    mMarkerDataMap.put(data.marker.getId(), data);
                }
            }
            break;

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to release here: row values were copied out in onLoadFinished, and shapes stay
        // until the next clear.
        switch (loader.getId()) {
        case LOADER_ID_REMINDERS:
            break;

        }
    }

    @Override
    protected String[] getActionListenerList() {
        // Lists the circle-switch action this overlay listens for.
        return new String[] { ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH" };
    }

    @Override
    protected void invalidateData(Intent intent) {
        // An empty active circle id keeps the previous mCircleId and skips the reload; otherwise
        // the new id is stored before refresh, so the restarted loader queries the new circle.
        synchronized (this) {
            Logger.d(TAG, "invalidateData: " + mCircleId);
            String activeCircleId = mCirclesManager.getActiveCircleId();
            if(TextUtils.isEmpty(activeCircleId)) {
                Logger.e(TAG, "init error, Active CircleId not available!");
            } else {
                mCircleId = activeCircleId;
                Logger.d(TAG, "  new circleId: " + mCircleId);
                refresh();
            }
        }       
    }
}
