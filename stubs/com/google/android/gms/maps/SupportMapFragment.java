// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: a support
// library Fragment whose view is a MapView. Its map is handed over by getMap (null until the
// fragment's view exists) or, once the view exists, to the callbacks given to getMapAsync.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions mOptions;
    private MapView mMapView;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity(), mOptions);
        mMapView.onCreate(savedInstanceState);
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
        mPendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            getMapAsync(callback);
        }
        return mMapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return mMapView == null ? null : mMapView.getMap();
    }

    /** The callback hears of the map on the main thread, after this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final MapView view = mMapView;
        if (view == null || view.peekMap() == null) {
            mPendingCallbacks.add(callback);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GoogleMap map = view.peekMap();
                if (map != null) {
                    callback.onMapReady(map);
                    // Handing it over shows its first frame, after the callback set it up.
                    view.getMap();
                }
            }
        });
    }
}
