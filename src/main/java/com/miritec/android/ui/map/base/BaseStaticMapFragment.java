/*
 * Fragment base that forwards its lifecycle to a StaticMapManager built on the hosting
 * MainFragmentActivity. onAttach stores the host, and onActivityCreated creates the manager and
 * pushes create-view. Later callbacks push pause, resume, low memory and view destruction, so one
 * manager serves each fragment view.
 */
package com.miritec.android.ui.map.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ProgressBar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.base.MainFragmentActivity;

public abstract class BaseStaticMapFragment extends Life360Fragment {
    /**
     * Set in onAttach. The cast throws ClassCastException if the host is any other activity type.
     */
    public MainFragmentActivity mActivity;
    private StaticMapManager mMapManager;

    /**
     * Both overloads pass straight through to the manager, so they need onActivityCreated to have
     * run first.
     */
    public void centerOnPoint(LatLng point, BitmapDescriptor descriptor,
                              Pair<Float, Float> pair) {
        this.mMapManager.centerOnPoint(point, descriptor, pair);
    }

    public void centerOnPoint(LatLng point, BitmapDescriptor descriptor,
                              Pair<Float, Float> pair, float radiusInMeters, int fillColor) {
        this.mMapManager.centerOnPoint(point, descriptor, pair, radiusInMeters, fillColor);
    }

    protected abstract ProgressBar getMapSpinner();

    protected abstract MapView getMapView();

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MapView mapView = getMapView();
        ProgressBar mapSpinner = getMapSpinner();
        // getMapView() and getMapSpinner() are first called here, after onCreateView has built the
        // view hierarchy.
        this.mMapManager = new StaticMapManager(this.mActivity, mapView, mapSpinner);
        this.mMapManager.pushOnCreateView(savedInstanceState);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = ((MainFragmentActivity) activity);
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.mMapManager.pushOnDestroyView();
    }

    public void onLowMemory() {
        super.onLowMemory();
        this.mMapManager.pushOnLowMemory();
    }

    public void onPause() {
        super.onPause();
        this.mMapManager.pushOnPause();
    }

    public void onResume() {
        super.onResume();
        this.mMapManager.pushOnResume();
    }
}
