/*
 * Draws the active circle's family members as markers on a Google map and keeps them in step with
 * broadcast intents. invalidateData matches each received action by suffix, because senders prefix
 * actions with the package name. It then routes the action to a full reload, an incremental diff
 * through update, a selection change or a zoom request. Two maps are shared state: member id to
 * FamilyMemberMarker, and Google marker id to FamilyMember. Marker clicks and info windows resolve
 * members through the Google marker id map. The camera moves through flyToMember for one member,
 * flyToMembers for a fitted group, or a saved camera position.
 */
package com.miritec.android.ui.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.R;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.profile.MiniProfileDisplay;
import com.miritec.android.ui.map.base.BaseMapOverlay;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyOverlay extends BaseMapOverlay implements GoogleMap.OnMarkerClickListener {

    public static final String ACTION_LOADED = ".FamilyOverlay.ACTION_LOADED";
    private static final String ACTION_ZOOM_TO_USER = ".FamilyOverlay.ACTION_ZOOM_TO_USER";

    /**
     * Actions handed to the base class through getActionListenerList; each entry needs a matching
     * suffix branch in invalidateData, or that action is received and ignored.
     */
    final String[] mActionListenerList = new String[] {
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
            ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED",
            ".CustomIntent.ACTION_IMAGE_LOADED",
            ".MainMapManager.ACTION_SELECT_MEMBER",
            ".MainMapManager.ACTION_CLEAR_SELECTION",
            ACTION_ZOOM_TO_USER
    };
    private final FragmentActivity mActivity;
    private boolean mLoaded = false;
    /**
     * Keyed by the Google Marker id, not the member id; an entry appears only once the marker's
     * add callback has run, so marker clicks and info windows cannot resolve a marker before that.
     */
    final Map<String, FamilyMember> mFamilyMemberMap;
    /**
     * Keyed by member id; it decides whether an update is a diff or a full reload, since
     * invalidateData checks whether it is empty.
     */
    private final Map<String, FamilyMemberMarker> mMemberMarkerMap;
    /**
     * Members last drawn; update consumes it as a working list, removing each matched entry so
     * that whatever remains is obsolete.
     */
    private List<FamilyMember> mMemberList;
    private String mSelectedMemberId = null;

    public FamilyOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);
        mActivity = activity;
        mFamilyMemberMap = new HashMap<String, FamilyMember>();
        mMemberMarkerMap = new HashMap<String, FamilyMemberMarker>();
        mMemberList = new ArrayList<FamilyMember>();
    }

    /**
     * Only the stored id's marker is unselected, so a selection must always be recorded in
     * mSelectedMemberId to be clearable later.
     */
    private void clearSelection() {
        if (!TextUtils.isEmpty(mSelectedMemberId)) {
            FamilyMemberMarker oldMarker = mMemberMarkerMap.get(mSelectedMemberId);
            if (oldMarker != null)
                oldMarker.setSelected(false);
        }
        mSelectedMemberId = null;
    }

    private void createMarkerAndPutInMap(GoogleMap map, final FamilyMember member) {
        createMarkerAndPutInMap(map, member, false);
    }

    /**
     * Members that are null or not shown on the map get no marker and no map entries; the add
     * listener links the Google marker id to the member once the marker exists.
     */
    private void createMarkerAndPutInMap(GoogleMap map, final FamilyMember member, boolean isSelected) {
        if (member == null || !member.showOnMap())
            return;
        FamilyMemberMarker marker = new FamilyMemberMarker(mActivity, member);
        marker.setSelected(isSelected);
        marker.setOnAddListener(new FamilyMemberMarker.OnAddListener() {
            @Override
            public void onAdd(Marker mapMarker) {
                mFamilyMemberMap.put(mapMarker.getId(), member);
            }
        });
        marker.add(map);
        mMemberMarkerMap.put(member.id, marker);
    }

    /**
     * Gives up silently unless both extras are present and the circle and member resolve; the
     * circle is switched before flying so the camera lands on a member of the circle being drawn.
     */
    private void doInvalidateZoomToUser(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        String circleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
        String memberId = extras.getString(".CustomIntent.EXTRA_MEMBER_ID");
        if (TextUtils.isEmpty(circleId) || TextUtils.isEmpty(memberId))
            return;
        mCirclesManager.loadCircles();
        Circle circle = mCirclesManager.getCircle(circleId);
        if (circle == null)
            return;
        FamilyMember member = circle.getFamilyMember(memberId);
        if (member == null)
            return;
        mCirclesManager.switchToCircle(circleId);
        flyToMember(member);
    }

    private void flyToMember(FamilyMember member) {
        if (member.location != null) {
            // Taking the larger of the current zoom and 14 means this only zooms in or holds,
            // never zooms out; at zoom 16 it stays 16, at zoom 10 it goes to 14.
            float targetZoom = Math.max(mMap.getCameraPosition().zoom, 14.0F);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(member.location.getPoint(), targetZoom));
        }
    }

    private void flyToMembers(List<FamilyMember> membersToInclude) {
        LatLngBounds.Builder bldr = LatLngBounds.builder();
        boolean mustZoom = false;
        // Start values are the opposite extremes so the first located member sets both bounds.
        double minLong = 180, maxLong = -180, minLat = 180, maxLat = -180;

        for (FamilyMember member : membersToInclude) {
            if (member.location != null) {
                bldr.include(member.location.getPoint());
                mustZoom = true;

                // Get the min/max values so we can calculate the zoom level later.
                minLong = Math.min(minLong, member.location.getLongitude());
                maxLong = Math.max(maxLong, member.location.getLongitude());
                minLat = Math.min(minLat, member.location.getLatitude());
                maxLat = Math.max(maxLat, member.location.getLatitude());
            }
        }

        // Nothing moves when no member has a location, including an empty list.
        if (mustZoom) {
            // Calculate a zoom level that would fit all the markers in the screen.
            // We are using the span of latitude and longitude vs the span of these values on the map. Whichever is
            // more constraining turns into our zoom.
            // Using the following formula: zoom = log2(360 * map_pixels / span_longitude / tile_size)
            // where 'tile_size' is 256 (standard size for google maps tiles).
            double xSpan = Math.abs(maxLong - minLong);
            double ySpan = Math.abs(maxLat - minLat);
            // The larger of the two degree spans is used, treating latitude degrees like longitude
            // degrees in the width formula.
            double span = Math.max(xSpan, ySpan);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidthDPI = DisplayUtils.pxToDp(mActivity, displayMetrics.widthPixels);
            // Worked example: a 0.5 degree span on a 360 dp wide screen gives log2(360 * 360 / 0.5
            // / 256) = log2(1012.5) ≈ 9.98, minus 1 ≈ 8.98. With one member or identical points
            // the span is 0, the division yields Infinity, and the cap below turns it into 14.
            double zoomLevel = (Math.log(360 * screenWidthDPI / span / 256) / Math.log(2)) - 1;
            // Cap the zoom level at 14.
            zoomLevel = Math.min(zoomLevel, 14);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bldr.build().getCenter(), (float) zoomLevel));
        }
    }

    private void infoWindowAlertDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes every existing marker and clears both maps first, so reloading never leaves
     * duplicate markers or stale marker id links.
     */
    private void loadActiveCircle() {
        for (FamilyMemberMarker marker : mMemberMarkerMap.values())
            marker.remove();
        mMemberMarkerMap.clear();
        mFamilyMemberMap.clear();

        Circle circle = mCirclesManager.getActiveCircle();
        if (circle == null)
            return;

        boolean hasNonEmptyMemberList = false;
        // The previously selected member's marker is recreated already selected, so a reload keeps
        // the highlight.
        String selectedId = MainMapManager.getSelectedMemberId();
        mMemberList = circle.getFamilyMembers();
        for (FamilyMember member : mMemberList) {
            if (member != null && member.showOnMap()) {
                createMarkerAndPutInMap(mMap, member, TextUtils.equals(member.id, selectedId));
                hasNonEmptyMemberList = true;
            }
        }

        // Announce the first load that put at least one member on the map.
        if (!mLoaded && hasNonEmptyMemberList) {
            mLoaded = true;
            Intent intent = new Intent(mActivity.getPackageName() + ACTION_LOADED);
            mActivity.sendBroadcast(intent);
        }
    }

    private void loadActiveCircleIfReady(boolean isMapUpdated) {
        // When MainMapManager.isShowable is false nothing is drawn and the camera stays put, and
        // isMapUpdated is dropped.
        if (MainMapManager.isShowable(mActivity, true)) {
            loadActiveCircle();
            setZoomLevel(null, isMapUpdated);
        }
    }

    /**
     * Selecting an id without a marker clears the old selection yet still stores the id;
     * reselecting the current member changes nothing, including the camera.
     */
    private void selectMember(String memberId) {
        FamilyMemberMarker newMarker = mMemberMarkerMap.get(memberId);
        if (newMarker == null) {
            clearSelection();
        } else if (!newMarker.isSelected()) {
            clearSelection();
            newMarker.setSelected(true);
            // The member is looked up through the circles manager rather than the marker, then the
            // camera flies to it.
            FamilyMember member = mCirclesManager.getFamilyMember(memberId);
            flyToMember(member);
        }
        mSelectedMemberId = memberId;
    }

    /**
     * Diffs against mMemberList by id: a position, first name or avatar change moves or rebuilds
     * the marker, a battery or wifi change only refreshes the marker id link, and unmatched new
     * members get fresh markers.
     */
    private void update(List<FamilyMember> newMemberList) {
        for (FamilyMember newMember : newMemberList) {
            // Match 'newMember' if present in the list, and remove it from the list.
            boolean matchesList = false;
            // Iterates backwards so removing index i does not skip the next element; the break
            // stops after the first id match.
            for (int i = mMemberList.size() - 1; i >= 0; i--) {
                FamilyMember member = mMemberList.get(i);
                if (member.getId().equals(newMember.getId())) {
                    mMemberList.remove(i);
                    matchesList = true;
                    if (!DisplayUtils.areEqual(member.getLatLng(), newMember.getLatLng())
                            || !DisplayUtils.areEqual(member.getFirstName(), newMember.getFirstName())
                            || !DisplayUtils.areEqual(member.avatar, newMember.avatar))
                        updateMarker(newMember);
                    if (!DisplayUtils.areEqual(member.getBattery(), newMember.getBattery())
                            || !DisplayUtils.areEqual(member.getWifiState(), newMember.getWifiState()))
                        updateFamilyMemberMap(newMember);
                    break;
                }
            }
            if (!matchesList)
                createMarkerAndPutInMap(mMap, newMember);
        }

        // Remove obsolete members.
        for (FamilyMember member : mMemberList) {
            FamilyMemberMarker marker = mMemberMarkerMap.get(member.id);
            if (marker != null)
                marker.remove();
        }

        // The new list becomes the baseline for the next diff.
        mMemberList = newMemberList;
    }

    /**
     * Replaces the member stored under the Google marker id so info windows and clicks see current
     * battery and wifi state; a marker not yet added has no id and is skipped.
     */
    private void updateFamilyMemberMap(FamilyMember member) {
        FamilyMemberMarker marker = mMemberMarkerMap.get(member.id);
        if (marker != null) {
            String markerId = marker.getMarkerId();
            if (!TextUtils.isEmpty(markerId))
                mFamilyMemberMap.put(markerId, member);
        }
    }

    private void updateMarker(FamilyMember member) {
        FamilyMemberMarker marker = mMemberMarkerMap.get(member.id);
        // A member without a marker gets one once located.
        if (marker == null) {
            createMarkerAndPutInMap(mMap, member, TextUtils.equals(member.id, MainMapManager.getSelectedMemberId()));
            return;
        }

        // Remove the marker when the member has no usable location.
        if (member == null || member.location == null || !member.hasValidLocation()) {
            marker.remove();
            mMemberMarkerMap.remove(member.id);
        } else
            marker.setPosition(member.location.getPoint());
    }

    /**
     * The action is prefixed with the package name and ends with ACTION_ZOOM_TO_USER, so any
     * overlay listening for it picks it up in invalidateData and calls doInvalidateZoomToUser.
     */
    public static void zoomToUser(Context context, String memberId, String circleId) {
        Intent intent = new Intent(context.getPackageName() + ACTION_ZOOM_TO_USER);
        intent.putExtra(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        context.sendBroadcast(intent);
    }

    @Override
    protected String[] getActionListenerList() {
        return mActionListenerList;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Markers not linked to a member, such as ones from other overlays, fall back to the map's
        // default handling.
        if (!mFamilyMemberMap.containsKey(marker.getId())) {
            // Tell Android we're not providing an info window.
            return null;
        } else {
            FamilyMember member = mFamilyMemberMap.get(marker.getId());
            if (member != null && member.location != null) {
                // Low battery wins over disabled wifi when both are true; the same order is used
                // in onInfoWindowClick so the shown window and the dialog agree.
                if (member.location.isBatteryLow()) {
                    Analytics.logEvent("low_battery_tooltip_show");
                    return mActivity.getLayoutInflater().inflate(R.layout.info_window_simple, null);
                } else if (member.location.isWifiDisabled()) {
                    Analytics.logEvent("disabled_wifi_tooltip_show");
                    return mActivity.getLayoutInflater().inflate(R.layout.info_window_with_picture, null);
                }
            }
            // Members in a normal state get a view holding only a one-letter transparent TextView,
            // so the info window has content but no visible text.
            LinearLayout layout = new LinearLayout(mActivity);
            TextView tv = new TextView(mActivity);
            tv.setText("a");
            tv.setTextColor(Color.TRANSPARENT);
            layout.addView(tv);
            return layout;
        }
    }

    public boolean hasLoaded() {
        return mLoaded;
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();
        // A circle switch drops the selection and reloads with the camera fitted to neighbours.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            MainMapManager.clearSelection(mActivity);
            loadActiveCircleIfReady(true);
        } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")) {
            // With markers already drawn, the circle is taken from the intent extra and diffed;
            // with none drawn yet, a full reload runs instead.
            if (mMemberMarkerMap.size() != 0) {
                Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
                update(circle.getFamilyMembers());
            } else {
                loadActiveCircleIfReady(true);
            }
        } else if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")) {
            // A failed update reloads only when nothing is drawn, so existing markers stay as they
            // are.
            if (mMemberMarkerMap.size() == 0)
                loadActiveCircleIfReady(true);
        } else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
            selectMember(intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID"));
        } else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
            clearSelection();
        } else if (action.endsWith(ACTION_ZOOM_TO_USER)) {
            doInvalidateZoomToUser(intent);
        }
    }

    @Override
    public boolean onInfoWindowClick(Marker marker) {
        // Returns true only when a low battery or wifi dialog was shown; every other case reports
        // the click as not handled.
        if (!mFamilyMemberMap.containsKey(marker.getId()))
            return false;
        
        FamilyMember member = mFamilyMemberMap.get(marker.getId());
        if (member != null && member.location != null) {
            if (member.location.isBatteryLow()) {
                Analytics.logEvent("low_battery_dialog_show");
                infoWindowAlertDialog(R.string.local_preference_low_battery_title, R.string.local_preference_low_battery_message);
                return true;
            } else if (member.location.isWifiDisabled()) {
                Analytics.logEvent("disabled_wifi_dialog_show");
                infoWindowAlertDialog(R.string.local_preference_disabled_wifi_title, R.string.local_preference_disabled_wifi_message);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Intentionally empty.
    }

    @Override
    public void onMapClick(LatLng location) {
        // Intentionally empty.
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        FamilyMember member = mFamilyMemberMap.get(marker.getId());
        // Clicking the member who is already selected returns false, so the map runs its default
        // marker click handling; any other member is selected, the mini profile opens, and true
        // consumes the click.
        if (member != null && !TextUtils.equals(member.id, MainMapManager.getSelectedMemberId())) {
            Analytics.logEvent("mini-profile-pin");
            MainMapManager.selectMember(mActivity, member.getId());
            MiniProfileDisplay.show(mActivity, mActivity.getSupportFragmentManager());
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The neighbour fit runs only while MainFragmentActivity.sHasZoomedInFamily is false;
        // otherwise setZoomLevel falls back to the last saved camera position.
        loadActiveCircleIfReady(!MainFragmentActivity.sHasZoomedInFamily);
    }

    /**
     * A non-null member is selected and flown to; a null member with processIfNull fits the camera
     * to members within 160934.0F of self, and only when self has a location.
     */
    public void setZoomLevel(FamilyMember member, boolean processIfNull) {
        boolean finishedFamily = false;

        if (member == null) {
            // Update camera position as needed.
            if (processIfNull) {
                FamilyMember me = mCirclesManager.getSelfMember();
                if (me != null) {
                    MapLocation myLoc = me.getLocation();
                    if (myLoc != null) {
                        // Build list of neighbors: those are within 100 miles of us.
                        Circle circle = mCirclesManager.getActiveCircle();
                        List<FamilyMember> neighbors = new ArrayList<FamilyMember>();
                        // Members hidden from the map are skipped, and self is included when
                        // shown, so the fit centres on self and nearby family.
                        for (FamilyMember memberTemp : circle.getFamilyMembers()) {
                            if (memberTemp.showOnMap() && myLoc.distanceTo(memberTemp.getLocation()) <= 160934.0F) {
                                neighbors.add(memberTemp);
                            }
                        }
                        flyToMembers(neighbors);
                        finishedFamily = true;
                    }
                }
            }
        } else {
            // Select member has flyToMember()
            selectMember(member.getId());
            finishedFamily = true;
        }

        // The saved camera position is restored only when no member fit or selection happened, and
        // only if one was saved.
        if (!finishedFamily && MainMapManager.sLastCameraPosition != null)
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(MainMapManager.sLastCameraPosition));
    }
}
