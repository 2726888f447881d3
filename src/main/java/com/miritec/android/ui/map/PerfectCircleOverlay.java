/*
 * Places one demo avatar marker on the map, offset north-west of the selected member, and shows it
 * only while MapUiUtils.isDemoVisible allows. The constructor adds the marker hidden near the
 * camera target. invalidateData repositions it and re-checks visibility on circle switch, circle
 * update and the family overlay's loaded broadcast, and onResume replays that loaded case. Tapping
 * the marker clears the map selection and opens the demo dialog.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.demo.MapUiUtils;
import com.miritec.android.ui.map.base.BaseMapOverlay;
import com.miritec.android.utils.Analytics;

public class PerfectCircleOverlay extends BaseMapOverlay
		implements GoogleMap.OnMarkerClickListener {

	private static final String[] mActionListenerList = {
			".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
			".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
			".FamilyOverlay.ACTION_LOADED"
	};

	/**
	 * The single demo marker this overlay owns; it is created once and then only moved and shown
	 * or hidden.
	 */
	private Marker mDemoMember;
	private boolean mIsVisible;

	/**
	 * Added to latitude and subtracted from longitude. For example, a member at 40.0, -74.0 puts
	 * the marker at 40.007, -74.006.
	 */
	private static final double DELTA_LATITUDE = 0.007;
	private static final double DELTA_LONGITUDE = 0.006;

	public PerfectCircleOverlay(FragmentActivity activity, GoogleMap map) {
		super(activity, map);

		MarkerOptions opts = new MarkerOptions();
		// Bottom-centre anchor puts the foot of the icon on the position.
		opts.anchor(0.5f, 1f);
		CameraPosition position = map.getCameraPosition();
		LatLng latLng = position.target;
		latLng = new LatLng(latLng.latitude + DELTA_LATITUDE, latLng.longitude
				- DELTA_LONGITUDE);

		opts.position(latLng);
		// Starts hidden. setVisibility compares against this flag, so the marker is touched only
		// when its visibility actually changes.
		mIsVisible = false;
		opts.visible(mIsVisible);
		opts.draggable(false);
		opts.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.ic_default_avatar));
		mDemoMember = mMap.addMarker(opts);
	}

	private void setVisibility(boolean visible) {
		if (mIsVisible != visible) {
			mIsVisible = visible;
			mDemoMember.setVisible(mIsVisible);
		}
	}

	/** FamilyOverlay's one loaded broadcast may come before this resumes: placed as on it. */
	@Override
	public void onResume() {
		super.onResume();
		invalidateData(new Intent(FamilyOverlay.ACTION_LOADED));
	}

	@Override
	protected String[] getActionListenerList() {
		return mActionListenerList;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	protected void invalidateData(Intent intent) {
		String action = intent.getAction();
		if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")
				|| action
						.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")
				|| action.endsWith(".FamilyOverlay.ACTION_LOADED")) {
			// With no selected member or no known location, the marker keeps its previous position
			// and visibility.
			FamilyMember member = CircleManager.getInstance(mActivity).getMemberById(MainMapManager.getSelectedMemberId());
			if (member != null && member.getLatLng() != null) {
				LatLng latLng = member.getLatLng();
				LatLng mainPos = new LatLng(latLng.latitude + DELTA_LATITUDE,
						latLng.longitude - DELTA_LONGITUDE);
				mDemoMember.setPosition(mainPos);
				// Visibility is re-checked on each refresh, so it follows the current demo state.
				setVisibility(MapUiUtils.isDemoVisible(mActivity));
			}
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {

	}

	@Override
	public boolean onInfoWindowClick(Marker marker) {
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		boolean processed = false;

		// Markers are compared by id, so only taps on the demo marker are handled here.
		if (marker.getId().equals(mDemoMember.getId())) {
			// The application context is used both to clear the selection and to build the dialog.
			Context context = mActivity.getApplicationContext();
			MainMapManager.clearSelection(context);
			Analytics.track("pcd_tapped");
			MapUiUtils.showDemoDialog(context,
					mActivity.getSupportFragmentManager());
			processed = true;
		}

		// true consumes the click so the map skips its default marker handling
		return processed;
	}
}
