/*
 * Activity base that hosts a StaticMapManager over a MapView and spinner supplied by the subclass,
 * and forwards lifecycle events to it. The manager is rebuilt on every onResume from the bundle
 * saved in onCreate and torn down in onPause. Each resume-pause pair is therefore a full
 * create-destroy cycle for the map view.
 */
package com.miritec.android.ui.map.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.utils.IntentTagger;

public abstract class BaseStaticMapActivity extends FragmentActivity {
    private StaticMapManager mMapManager;
    private Bundle mOnSavedInstance;

    /**
     * Needs a prior onResume, which creates mMapManager. Before that the field is null.
     */
    public void centerOnPoint(LatLng point, BitmapDescriptor descriptor) {
        mMapManager.centerOnPoint(point, descriptor);
    }

    protected abstract ProgressBar getMapSpinner();

    protected abstract MapView getMapView();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOnSavedInstance = savedInstanceState;
    }

    public void onLowMemory() {
        super.onLowMemory();
        mMapManager.pushOnLowMemory();
    }

    public void onPause() {
        super.onPause();
        mMapManager.pushOnPause();
        // Destroying the view on pause pairs with the rebuild in onResume, so no map view stays
        // alive outside the resumed state.
        mMapManager.pushOnDestroyView();
    }

    public void onResume() {
        super.onResume();
        mMapManager = new StaticMapManager(this, getMapView(), getMapSpinner());
        mMapManager.pushOnCreateView(mOnSavedInstance);
        mMapManager.pushOnResume();
    }

    protected void onStart() {
        super.onStart();
        IntentTagger.activityStarted();
    }

    protected void onStop() {
        super.onStop();
        IntentTagger.activityStopped();
    }
}
