/*
 * Clears the map selection through MainMapManager once per touch gesture. That happens either when
 * the finger moves at least MOVE_DELTA pixels on either axis from where it went down, or when it
 * lifts. Every event is still passed on to the map.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.miritec.android.ui.map.MainMapManager;

public class MainMapView extends MapView {
    private static final float MOVE_DELTA = 20f;

    private float mX, mY;
    private boolean mClearedSelection;

    public MainMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mX = event.getX();
            mY = event.getY();
            // Each new gesture re-arms the one-time clear.
            mClearedSelection = false;
            break;
        case MotionEvent.ACTION_UP:
            if (!mClearedSelection) {
                mClearedSelection = true;
                MainMapManager.clearSelection(getContext());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mClearedSelection) {
                // For example, a touch down at (100, 100) that moves to (105, 121) has a dy of 21,
                // which is at least 20, so the selection clears.
                if (Math.abs(mX - event.getX()) >= MOVE_DELTA || Math.abs(mY - event.getY()) >= MOVE_DELTA) {
                    mClearedSelection = true;
                    MainMapManager.clearSelection(getContext());
                }
            }
            break;
        }
        return super.dispatchTouchEvent(event);
    }
}
