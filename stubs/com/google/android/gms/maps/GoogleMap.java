// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the map drawn by the
// Play services app can't be had here). It holds its markers, circles, camera, padding, map type
// and listeners; answers projections for its view's size (Projection); applies camera updates
// and tells the camera change listener; shows info windows (from the InfoWindowAdapter) as
// children of its MapView; and turns taps on the MapView into marker, info window and map clicks.
// getMarkers/getCircles let tests read back what the app put on the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjects;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final ViewGroup mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new CopyOnWriteArrayList<>();
    private final List<Circle> mCircles = new CopyOnWriteArrayList<>();
    private final UiSettings mUiSettings;
    private final int[] mPadding = new int[4];
    private volatile CameraPosition mCamera;
    private volatile int mMapType = MAP_TYPE_NORMAL;
    private volatile boolean mMyLocationEnabled;
    /** Marker ids are unique in the process, like the real map's "m0", "m1" ... */
    private static final AtomicInteger sNextMarkerId = new AtomicInteger();

    private volatile OnCameraChangeListener mCameraChangeListener;
    private volatile OnMarkerClickListener mMarkerClickListener;
    private volatile OnInfoWindowClickListener mInfoWindowClickListener;
    private volatile OnMapClickListener mMapClickListener;
    private volatile InfoWindowAdapter mInfoWindowAdapter;

    private Marker mInfoMarker;
    private View mInfoView;

    private final MapObjects.Host mHost = new MapObjects.Host() {
        @Override
        public void remove(Object shape) {
            mMarkers.remove(shape);
            mCircles.remove(shape);
        }

        @Override
        public void changed(Marker marker) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    placeInfoWindow();
                }
            });
        }

        @Override
        public void showInfoWindow(final Marker marker) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    openInfoWindow(marker);
                }
            });
        }

        @Override
        public void hideInfoWindow(final Marker marker) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (marker.equals(mInfoMarker)) {
                        closeInfoWindow();
                    }
                }
            });
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker.equals(mInfoMarker);
        }
    };

    GoogleMap(ViewGroup view, GoogleMapOptions options) {
        mView = view;
        mUiSettings = new UiSettings(options);
        mCamera = options.camera != null ? clamp(options.camera)
                : CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = MapObjects.newMarker("m" + sNextMarkerId.getAndIncrement(), options, mHost);
        mMarkers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = MapObjects.newCircle(options, mHost);
        mCircles.add(circle);
        return circle;
    }

    /** The markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The circles on the map, oldest first. */
    public final List<Circle> getCircles() {
        return new ArrayList<>(mCircles);
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void moveCamera(CameraUpdate update) {
        setCamera(update.apply(mCamera));
    }

    /** The stand-in doesn't draw frames in between: the camera lands at once. */
    public final void animateCamera(CameraUpdate update) {
        setCamera(update.apply(mCamera));
    }

    private static CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        return zoom == position.zoom ? position : CameraPosition.fromLatLngZoom(position.target, zoom);
    }

    private void setCamera(CameraPosition position) {
        mCamera = clamp(position);
        cameraChanged();
    }

    /** Like the real map, the listener hears of the change after the call that made it. */
    void cameraChanged() {
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                placeInfoWindow();
                OnCameraChangeListener listener = mCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(position);
                }
            }
        });
    }

    public final Projection getProjection() {
        int width = mView.getWidth();
        int height = mView.getHeight();
        Context context = mView.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (width <= 0 || height <= 0) {
            // Not laid out (or hidden): the map would fill the screen.
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        int[] padding;
        synchronized (mPadding) {
            padding = mPadding.clone();
        }
        return new Projection(mCamera, width, height, padding, metrics.density);
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        synchronized (mPadding) {
            mPadding[0] = left;
            mPadding[1] = top;
            mPadding[2] = right;
            mPadding[3] = bottom;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                placeInfoWindow();
            }
        });
    }

    public final void setMapType(int type) {
        mMapType = type;
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Drags the map by the finger's movement in pixels, if scroll gestures are on. */
    void scrollBy(float dx, float dy) {
        if (!mUiSettings.scrollGesturesEnabled) {
            return;
        }
        Projection projection = getProjection();
        Point center = projection.toScreenLocation(mCamera.target);
        LatLng target = projection.fromScreen(center.x - dx, center.y - dy);
        setCamera(CameraPosition.fromLatLngZoom(target, mCamera.zoom));
    }

    /**
     * A tap on the map view at (x, y): the top-most visible marker under it gets the marker click;
     * if the listener doesn't take it, the marker's info window opens and the camera centres on
     * it. A tap beside every marker closes the info window and is a map click.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Context context = mView.getContext();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            float[] box = MapObjects.iconBox(marker, context);
            if (x >= p.x + box[0] && x <= p.x + box[2] && y >= p.y + box[1] && y <= p.y + box[3]) {
                OnMarkerClickListener listener = mMarkerClickListener;
                if (listener == null || !listener.onMarkerClick(marker)) {
                    openInfoWindow(marker);
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        closeInfoWindow();
        OnMapClickListener listener = mMapClickListener;
        if (listener != null) {
            listener.onMapClick(projection.fromScreen(x, y));
        }
    }

    private void openInfoWindow(final Marker marker) {
        closeInfoWindow();
        if (!mMarkers.contains(marker) || !marker.isVisible()) {
            return;
        }
        InfoWindowAdapter adapter = mInfoWindowAdapter;
        View content = null;
        if (adapter != null) {
            content = adapter.getInfoWindow(marker);
            if (content == null) {
                content = adapter.getInfoContents(marker);
            }
        }
        // Without a view from the adapter a marker with no title has no info window.
        if (content == null) {
            return;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // The real map shows the window as a picture: the window takes the whole tap itself.
        FrameLayout frame = new FrameLayout(mView.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        frame.addView(content);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnInfoWindowClickListener listener = mInfoWindowClickListener;
                if (listener != null) {
                    listener.onInfoWindowClick(marker);
                }
            }
        });
        mInfoMarker = marker;
        mInfoView = frame;
        mView.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /** Puts the info window just above its marker's image, centred on it. */
    private void placeInfoWindow() {
        if (mInfoView == null) {
            return;
        }
        Point p = getProjection().toScreenLocation(mInfoMarker.getPosition());
        float[] box = MapObjects.iconBox(mInfoMarker, mView.getContext());
        mInfoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mInfoView.setTranslationX(p.x + (box[0] + box[2]) / 2 - mInfoView.getMeasuredWidth() / 2f);
        mInfoView.setTranslationY(p.y + box[1] - mInfoView.getMeasuredHeight());
    }

    private void closeInfoWindow() {
        if (mInfoView != null) {
            mView.removeView(mInfoView);
        }
        mInfoView = null;
        mInfoMarker = null;
    }

    /** The map view is gone: the map forgets what it held. */
    void destroy() {
        closeInfoWindow();
        mMarkers.clear();
        mCircles.clear();
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }
}
