/*
 * Builds the main map's overlays and keeps the selected family member in static state shared by
 * the whole process. selectMember and clearSelection change that selection and announce it with a
 * broadcast whose action is the package name plus a suffix, so receivers must register for that
 * same combined string. onCameraChange switches between hybrid and normal map types as the zoom
 * crosses 16, and publishes the latest camera position in a static field. isShowable judges
 * whether the map is worth showing from how fresh the circle data is and whether the family
 * overlay has loaded. Until loadOverlays runs the family overlay is null, so doOnMapVisible does
 * nothing and the instance isShowable returns false.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.map.base.MapManager;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.AppUtils;
import com.miritec.android.utils.TimeFormatter;

public class MainMapManager extends MapManager {

    private static final String METRIC_KEY_LAST_UPDATED = "last_updated";

    public static final String ACTION_SELECT_MEMBER = ".MainMapManager.ACTION_SELECT_MEMBER";
    public static final String ACTION_CLEAR_SELECTION = ".MainMapManager.ACTION_CLEAR_SELECTION";

    private FamilyOverlay mFamilyOverlay;
    private PlacesOverlay mPlacesOverlay;
    private RemindersOverlay mRemindersOverlay;
    private PerfectCircleOverlay mPerfectCircleOverlay;

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long STALE_MAP_THRESHOLD_ON_RESUME = (5 * 60 * 1000);

    /**
     * Replaced on every camera change; being static, it outlives this manager instance.
     */
    public static CameraPosition sLastCameraPosition;

    /**
     * -1 marks that no camera change has been seen yet.
     */
    private float mCurZoomLevel = -1;
    private static String sSelectedMemberId = null;

    public MainMapManager(FragmentActivity activity, MapView mapView) {
        super(activity, mapView);
    }

    /**
     * The broadcast is sent only when something was selected, so repeated calls send nothing.
     */
    public static void clearSelection(Context context) {
        if (sSelectedMemberId != null) {
            sSelectedMemberId = null;

            Intent intent = new Intent(context.getPackageName() + ACTION_CLEAR_SELECTION);
            context.sendBroadcast(intent);
        }
    }

    public static String getSelectedMemberId() {
        return sSelectedMemberId;
    }

    public static boolean isMemberSelected() {
        return !(sSelectedMemberId == null);
    }

    /**
     * Returns false whenever memberLoadedDetection is false; otherwise false only when the last
     * update is over five minutes old and there is no cached data. For example, a last update six
     * minutes ago with nothing cached gives false, and the same with cached data gives true.
     */
    public static boolean isShowable(Context context, boolean memberLoadedDetection) {
        CircleManager circleManager = CircleManager.getInstance(context);
        long current = System.currentTimeMillis();
        return !((circleManager.getLastUpdateTime() < current - STALE_MAP_THRESHOLD_ON_RESUME) &&
                !circleManager.hasCachedData()) && memberLoadedDetection;
    }

    /**
     * Logs the elapsed time since the member's last location update, or -1 when the id is empty or
     * no member matches it.
     */
    private static void recordMetric(Context context, String selectedMemberId) {
        long lastUpdated = -1;
        if (!TextUtils.isEmpty(selectedMemberId)) {
            FamilyMember familyMember = CircleManager.getInstance(context).getMemberById(
                                                                                         selectedMemberId);
            if (familyMember != null) {
                lastUpdated = TimeFormatter.getElapsedTime(familyMember.getLastLocationUpdate());
            }
        }
        Analytics.logEvent("mini-profile", METRIC_KEY_LAST_UPDATED, lastUpdated);
    }

    public static void selectMember(Context context, String memberId) {
        // TextUtils.equals treats two nulls as equal, so reselecting the current member, or
        // passing null when nothing is selected, sends no metric and no broadcast.
        if (!TextUtils.equals(memberId, sSelectedMemberId)) {
            recordMetric(context, memberId);
            sSelectedMemberId = memberId;

            Intent intent = new Intent(context.getPackageName() + ACTION_SELECT_MEMBER);
            // A null id is allowed here and is broadcast as such.
            intent.putExtra(".CustomIntent.EXTRA_MEMBER_ID", memberId);
            context.sendBroadcast(intent);
        }
    }

    public void doOnMapVisible(final FamilyMember member) {
        if (mFamilyOverlay != null && mFamilyOverlay.hasLoaded()) {
            // The second argument is true only while the family has not yet been zoomed in, as
            // tracked by the activity's static flag.
            mFamilyOverlay.setZoomLevel(member, !MainFragmentActivity.sHasZoomedInFamily);
        }
    }

    public boolean isShowable() {
        return isShowable(mActivity, mFamilyOverlay != null && mFamilyOverlay.hasLoaded());
    }

    @Override
    public void loadOverlays() {
        // Four overlays are kept in fields for later use; the last three are added without a
        // reference.
        mFamilyOverlay = new FamilyOverlay(mActivity, mMap);
        mPlacesOverlay = new PlacesOverlay(mActivity, mMap);
        mRemindersOverlay = new RemindersOverlay(mActivity, mMap);
        mPerfectCircleOverlay = new PerfectCircleOverlay(mActivity, mMap);
        addOverlay(mFamilyOverlay);
        addOverlay(mPlacesOverlay);
        addOverlay(mRemindersOverlay);
        addOverlay(mPerfectCircleOverlay);
        addOverlay(new CrimeOverlay(mActivity, mMap));
        addOverlay(new SexOffenderOverlay(mActivity, mMap));
        addOverlay(new PublicOfficeOverlay(mActivity, mMap));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        super.onCameraChange(position);
        float zoomLevel = position.zoom;

        // On the first event the current zoom is taken as the previous one, so neither branch
        // below can fire.
        if (mCurZoomLevel < 0) {
            mCurZoomLevel = zoomLevel;
        }
        // Example: a phone zooming from 15.5 to 16.2 switches to hybrid, and going back to 15
        // restores normal; tablets never switch to hybrid.
        if (zoomLevel >= 16 && mCurZoomLevel < 16 && !AppUtils.isTablet()) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (zoomLevel < 16 && mCurZoomLevel >= 16) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        mCurZoomLevel = position.zoom;

        // publish the last camera position
        sLastCameraPosition = position;
    }
}
