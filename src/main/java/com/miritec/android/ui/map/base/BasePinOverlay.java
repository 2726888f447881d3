/*
 * Loads map pins for the visible region off the UI thread and shows each one as a marker with an
 * optional accuracy circle, hiding them all when the map is zoomed out past the subclass's
 * threshold. Every camera change calls refresh(), which updates visibility and posts a load. That
 * load starts only if no newer refresh has replaced it within MAP_MOVE_DWELL milliseconds. The
 * task builds marker options in the background for pins not yet in mPinMap, then adds them to the
 * map on the UI thread and fills the marker-id maps that click handling reads. Disabling the
 * overlay clears all five maps, so the next enabled refresh reloads everything.
 */
package com.miritec.android.ui.map.base;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.miritec.android.AppExecutors;
import com.miritec.android.data.UserManager;
import com.miritec.android.ui.map.MainMapManager;
import com.miritec.android.ui.map.MapPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class BasePinOverlay<T extends MapPin> extends BaseMapOverlay
{
    /**
     * Milliseconds the camera must stay still before a queued load runs.
     */
    public static final int MAP_MOVE_DWELL = 1000;
    protected final java.util.Map<String, Circle> mCircleMap;
    /**
     * Circle settings waiting for their marker. They are keyed by the MarkerOptions object built
     * in doInBackground and removed again in onPostExecute.
     */
    protected final java.util.Map<MarkerOptions, CircleOptions> mCircleOptionsMap;
    /**
     * Zoom seen at the last refresh, or -1 before the first one. It is compared with mZoomLevel to
     * tell whether the pins were hidden last time.
     */
    float mCurZoomLevel;
    private final Handler mHandler;
    BasePinOverlay<T>.ASyncLoadTask mLoadTask;
    /**
     * Markers keyed by their map-assigned id. mMarkerPinMap and mCircleMap use the same key.
     */
    protected final java.util.Map<String, Marker> mMarkerMap;
    protected final java.util.Map<String, T> mMarkerPinMap;
    /**
     * Every pin already loaded, keyed by pin id. The background task skips pins found here, so
     * each pin gets at most one marker until the overlay is disabled.
     */
    protected final java.util.Map<String, T> mPinMap;
    protected final UserManager mUserManager;
    final float mZoomLevel;

    protected BasePinOverlay(FragmentActivity activity, GoogleMap map)
    {
        super(activity, map);
        mCurZoomLevel = -1F;
        mUserManager = UserManager.getInstance(activity);
        // The maps are wrapped as synchronized because doInBackground writes mPinMap and
        // mCircleOptionsMap on an executor thread while the UI thread uses them. Iterating over
        // values() is not made atomic by the wrapper.
        mMarkerMap = Collections.synchronizedMap(new HashMap<>());
        mMarkerPinMap = Collections.synchronizedMap(new HashMap<>());
        mPinMap = Collections.synchronizedMap(new HashMap<>());
        mCircleOptionsMap = Collections.synchronizedMap(new HashMap<>());
        mCircleMap = Collections.synchronizedMap(new HashMap<>());
        mHandler = new Handler();
        // The threshold is read only once, here, so later results of showPinZoomLevel() have no
        // effect on this overlay.
        mZoomLevel = showPinZoomLevel();
        refresh();
    }

    private void refresh()
    {
        if (!isEnabled())
        {
            // Disabled: markers are removed from the map and forgotten, and no load is scheduled.
            // Circles and pins are dropped too, so the pins load again once it is enabled.
            for (Circle circle : mCircleMap.values())
            {
                circle.remove();
            }
            mCircleMap.clear();
            mMarkerPinMap.clear();
            mPinMap.clear();
            if (mMarkerMap.size() > 0)
            {
                Iterator<Marker> iterator = mMarkerMap.values().iterator();
                do
                {
                    if (!iterator.hasNext())
                    {
                        mMarkerMap.clear();
                        return;
                    }
                    iterator.next().remove();
                }
                while (true);
            }
            else
            {
                return;
            }
        }
        float zoom = mMap.getCameraPosition().zoom;
        // On the first refresh the current zoom is adopted, so the show-all branch below runs only
        // after an actual zoom-out.
        if (mCurZoomLevel < 0.0F)
        {
            mCurZoomLevel = zoom;
        }
        if (zoom < mZoomLevel)
        {
            // Zoomed out too far: hide every pin and its accuracy circle
            Iterator<Marker> markerIterator = mMarkerMap.values().iterator();
            while (markerIterator.hasNext())
            {
                markerIterator.next().setVisible(false);
            }
            Iterator<Circle> circleIterator = mCircleMap.values().iterator();
            while (circleIterator.hasNext())
            {
                circleIterator.next().setVisible(false);
            }
            // Returning here skips the load, so no pins are fetched below the threshold.
            mCurZoomLevel = zoom;
            return;
        }
        // This branch handles crossing back in. For example, with a threshold of 13, a refresh at
        // zoom 12 hid everything and stored 12. A refresh at zoom 14 then finds 12 < 13 and shows
        // every marker and circle again before loading.
        if (mCurZoomLevel < mZoomLevel)
        {
            Iterator<Marker> markerIterator = mMarkerMap.values().iterator();
            while (markerIterator.hasNext())
            {
                markerIterator.next().setVisible(true);
            }
            Iterator<Circle> circleIterator = mCircleMap.values().iterator();
            while (circleIterator.hasNext())
            {
                circleIterator.next().setVisible(true);
            }
        }
        mCurZoomLevel = zoom;
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
        // Each refresh replaces mLoadTask, and earlier posted runnables compare against it and
        // drop out, so only the last position in a burst of moves is loaded. For example, moves at
        // 0 ms and 400 ms post checks at 1000 ms and 1400 ms, and only the second still matches
        // mLoadTask.
        mLoadTask = new ASyncLoadTask(mMap.getCameraPosition().target, visibleRegion);
        final ASyncLoadTask curTask = mLoadTask;
        // Load only if the camera has rested for MAP_MOVE_DWELL and no newer task replaced this one
        mHandler.postDelayed(new Runnable() {

            public void run()
            {
                // mLoadTask is null after onPause, which stops pending loads. The executor check
                // avoids submitting to a shut-down pool, where the task would be rejected.
                if(mLoadTask != null && curTask != null && mLoadTask == curTask)
                {
                    ExecutorService executor = AppExecutors.getExecutorService();
                    if(!executor.isShutdown())
                    {
                        curTask.executeOnExecutor(executor);
                    }
                }
            }

        }, MAP_MOVE_DWELL);
    }

    /**
     * Zero means no accuracy circles are drawn. A subclass returns a non-zero fill colour to get
     * circles for pins with positive accuracy.
     */
    public int getAccuracyColor()
    {
        return 0;
    }

    public abstract BitmapDescriptor getDescriptorFor(T pin);

    public View getInfoWindow(Marker marker)
    {
        return null;
    }

    public abstract boolean isEnabled();

    public abstract void itemClicked(T pin);

    public abstract List<T> loadPinsOffUiThread(LatLng center, VisibleRegion visibleRegion);

    public void onCameraChange(CameraPosition position)
    {
        refresh();
    }

    public boolean onInfoWindowClick(Marker marker)
    {
        return false;
    }

    public void onMapClick(LatLng point)
    {
    }

    public boolean onMarkerClick(Marker marker)
    {
        boolean handled;
        // Selection is cleared on any marker click, including clicks on markers this overlay does
        // not own.
        MainMapManager.clearSelection(mActivity);
        T pin = mMarkerPinMap.get(marker.getId());
        // Returning false for markers this overlay does not own lets the map's default
        // marker-click behaviour handle them.
        if(pin == null)
            handled = false;
        else
        {
            itemClicked(pin);
            handled = true;
        }
        return handled;
    }

    public void onPause()
    {
        super.onPause();
        // Dropping the task reference stops runnables posted before the pause from starting a
        // load.
        mLoadTask = null;
    }

    public abstract float showPinZoomLevel();


    public class ASyncLoadTask extends AsyncTask<Void, Void, Void>
    {

        LatLng mCenter;
        List<T> mLoadedList;
        List<MarkerOptions> mMarkerOptionsList;
        VisibleRegion mVisibleRegion;

        /**
         * Runs on the executor thread: it fetches pins, skips those already shown and prepares
         * marker options. No map objects are created here, because GoogleMap must be used on the
         * UI thread.
         */
        protected Void doInBackground(Void params[])
        {
            mLoadedList = loadPinsOffUiThread(mCenter, mVisibleRegion);
            mMarkerOptionsList = new ArrayList<>();
            CircleOptions circleOptions;
            // A null result is treated as an empty load.
            if(mLoadedList == null)
            {
                mLoadedList = new ArrayList<>();
            }
            for(Iterator<T> iterator = mLoadedList.iterator(); iterator.hasNext();)
            {
                T pin = iterator.next();
                if(mPinMap.containsKey(pin.getId()))
                {
                    // Removing duplicates from mLoadedList keeps it index-aligned with
                    // mMarkerOptionsList, and onPostExecute relies on that alignment.
                    iterator.remove();
                } else
                {
                    MarkerOptions options = new MarkerOptions();
                    options.anchor(0.5F, 0.5F);
                    options.icon(getDescriptorFor(pin));
                    options.position(pin.getPoint());
                    mMarkerOptionsList.add(options);
                    // The id is recorded here, before the marker exists, so an overlapping task
                    // cannot build a second marker for the same pin.
                    mPinMap.put(pin.getId(), pin);
                    // Pin accuracy is used directly as the circle radius, which CircleOptions
                    // takes in metres.
                    if(pin.getAccuracy() > 0.0F && getAccuracyColor() != 0)
                    {
                        circleOptions = new CircleOptions();
                        circleOptions.center(pin.getPoint());
                        circleOptions.fillColor(getAccuracyColor());
                        circleOptions.radius(pin.getAccuracy());
                        circleOptions.strokeWidth(0.0F);
                        mCircleOptionsMap.put(options, circleOptions);
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // i walks mLoadedList in step with the options list, so the i-th marker maps to the
            // i-th kept pin.
            int i = 0;
            for(Iterator<MarkerOptions> iterator = mMarkerOptionsList.iterator(); iterator.hasNext();)
            {
                MarkerOptions options = iterator.next();
                Marker marker = mMap.addMarker(options);
                // The zoom may have dropped below the threshold while the load ran, so new markers
                // start hidden to match the ones refresh hid.
                if(mCurZoomLevel < mZoomLevel)
                    marker.setVisible(false);
                mMarkerMap.put(marker.getId(), marker);
                mMarkerPinMap.put(marker.getId(), mLoadedList.get(i));
                CircleOptions circleOptions = mCircleOptionsMap.remove(options);
                if(circleOptions != null)
                {
                    Circle circle = mMap.addCircle(circleOptions);
                    // Each circle copies its marker's visibility, so refresh's show and hide loops
                    // keep the two in step.
                    circle.setVisible(marker.isVisible());
                    mCircleMap.put(marker.getId(), circle);
                }
                i++;
            }

        }

        public ASyncLoadTask(LatLng center, VisibleRegion visibleRegion)
        {
            super();
            mCenter = center;
            mVisibleRegion = visibleRegion;
        }
    }
}
