/*
 * Test fragment built on BaseStaticMapFragment. It creates its own frame holding a MapView and a
 * spinner and hands both to the base class through the getters. Once the activity exists, it
 * centres the static map on the first place of the active circle, using that place's radius. It
 * registers no broadcast actions and ignores invalidation, so its map depends only on the circle
 * data present when the activity is created.
 */
package com.miritec.android.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Place;
import com.miritec.android.ui.map.base.BaseStaticMapFragment;

/** A static map of the circle's first place with its radius, as a place's screen would show it. */
public class PlaceMapFragment extends BaseStaticMapFragment {
    /**
     * One shared descriptor; tests compare marker icons against it by identity.
     */
    static final BitmapDescriptor PIN = BitmapDescriptorFactory.fromResource(2130838209);
    MapView map;
    ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        // The views are created in code, and each is assigned to its field as it is added, so the
        // getters return the children the frame holds.
        frame.addView(map = new MapView(getActivity()));
        frame.addView(spinner = new ProgressBar(getActivity()));
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get(0) needs at least one place in the active circle; MapCase's fixture supplies two.
        Place place = CircleManager.getInstance(getActivity()).getActiveCircle().getPlaces().get(0);
        // Passes the place's point, the pin, an anchor pair of (0.5, 1), the place's radius and a
        // fill colour constant straight through to the base class.
        centerOnPoint(place.getPoint(), PIN, new Pair<Float, Float>(0.5f, 1f), place.getRadius(), 0x3300ff00);
    }

    @Override
    protected MapView getMapView() {
        return map;
    }

    @Override
    protected ProgressBar getMapSpinner() {
        return spinner;
    }

    @Override
    protected String[] getActionListenerList() {
        // An empty array, so there are no broadcast actions to register for.
        return new String[0];
    }

    @Override
    protected void invalidateData(Intent intent) {
    }
}
