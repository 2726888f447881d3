// Stand-in for Google Play services' com.google.android.gms.maps.MapView: the view that shows a
// GoogleMap. The map is made in onCreate and handed over by getMap. Touches on the view drag the
// map (scroll gestures) or tap it (marker, info window and map clicks); the stand-in draws no
// map tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMapOptions mOptions;
    private GoogleMap mMap;
    private boolean mHandedOver;
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, (GoogleMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOptions = new GoogleMapOptions();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        mOptions = options != null ? options : new GoogleMapOptions();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(this, mOptions);
            mHandedOver = false;
        }
    }

    // The stand-in keeps no tiles, sensors or renderer to start, stop or trim.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        if (mMap != null) {
            mMap.destroy();
        }
        mMap = null;
    }

    /** The map, or null before onCreate and after onDestroy. */
    public GoogleMap getMap() {
        if (mMap != null && !mHandedOver) {
            mHandedOver = true;
            // The first frame of the map is shown once it has been handed over, and that is a
            // camera change for whoever listens by then.
            mMap.cameraChanged();
        }
        return mMap;
    }

    /** The map without handing it over. */
    GoogleMap peekMap() {
        return mMap;
    }

    /** A map fills the room it is given, whatever its children measure. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(fill(widthMeasureSpec), fill(heightMeasureSpec));
    }

    private static int fill(int spec) {
        return MeasureSpec.getMode(spec) != MeasureSpec.AT_MOST ? spec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec), MeasureSpec.EXACTLY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (Math.abs(event.getX() - mDownX) > mTouchSlop
                        || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
                    mDragging = true;
                }
                if (mDragging) {
                    mMap.scrollBy(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    mMap.tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
