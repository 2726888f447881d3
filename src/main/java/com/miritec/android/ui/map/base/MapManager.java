/*
 * Drives a Google Maps MapView from a background loop that waits for an active circle and user,
 * then for a queued resume, then for the map, and then relays queued items to the thread that
 * built the manager. The push* methods pass each host lifecycle call straight to the MapView and
 * also queue a ManagerLifecycle value, while addOverlay queues overlays. A Handler posts each
 * dequeued item to that thread, where doLifecycleOnUiThread and doAddOverlayOnUiThread update the
 * manager, every overlay and the last applied state. Map clicks, marker clicks, camera changes and
 * info windows are passed on over the overlay list.
 */
package com.miritec.android.ui.map.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.AppExecutors;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.services.UpdateService;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MapManager implements GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, Runnable
{
    public static final String LOG_TAG = "MapManager";

    protected final CircleManager mCirclesManager;
    protected final UserManager mUserManager;

    protected GoogleMap mMap;
    protected final MapView mMapView;
    protected final FragmentActivity mActivity;
    /**
     * Grows only in doAddOverlayOnUiThread, so iteration order is the order in which overlays were
     * dequeued.
     */
    final List<BaseMapOverlay> mOverlayList;

    /**
     * Bound to the Looper of the constructing thread, so every publishProgress runnable runs
     * there; that thread must have a Looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set by the first lifecycle event and cleared on onDestroyed, so loadOverlays runs once per
     * create and destroy cycle.
     */
    protected boolean mLoadedOverlays = false;

    public enum ManagerLifecycle
    {
        onPreCreate,
        onCreated,
        onResumed,
        onPaused,
        onDestroyed,
    }

    private Bundle mSavedInstance;
    /**
     * Last state applied on the Handler's thread; overlays added later are brought up to it.
     */
    private ManagerLifecycle mAsyncLifecycle = ManagerLifecycle.onPreCreate;
    /**
     * Unbounded, so put never blocks; it holds ManagerLifecycle values, overlays, and the plain
     * Object that wakes take() after destroy.
     */
    private final LinkedBlockingQueue<Object> mLifeCycleQueue = new LinkedBlockingQueue<Object>();

    /**
     * Written on the Handler's thread and read by run on the background thread, hence volatile;
     * false ends the relay loop.
     */
    volatile boolean mRunning = true;
    /**
     * Set by pushOnDestroyView so the three waiting loops in run can give up early.
     */
    volatile boolean mInterrupted = false;

    /**
     * Kept so doMapSetupOnUiThread can apply padding that was set before the map existed.
     */
    private int mLeftPadding;
    private int mTopPadding;
    private int mRightPadding;
    private int mBottomPadding;

    public MapManager(FragmentActivity activity, MapView mapView)
    {
        this.mActivity = activity;
        this.mMapView = mapView;

        mCirclesManager = CircleManager.getInstance(activity);
        mUserManager = UserManager.getInstance(activity);

        mOverlayList = new ArrayList<BaseMapOverlay>();

        // run starts here on a background thread, so it may already be polling before any push*
        // call arrives.
        AppExecutors.getBackgroundExecutor().execute(this);
    }

    /**
     * Runs on the Handler's thread during the first lifecycle event; overlays it passes to
     * addOverlay are queued behind that event.
     */
    public abstract void loadOverlays();

    protected void addOverlay(BaseMapOverlay baseMapOverlay)
    {
        try
        {
            // Overlays share the queue with lifecycle events, so each is attached on the Handler's
            // thread in order with them.
            mLifeCycleQueue.put(baseMapOverlay);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    public void animateCamera(LatLng point)
    {
        if (mMap != null)
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(point));
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        for (BaseMapOverlay baseMapOverlay : mOverlayList)
        {
            baseMapOverlay.onCameraChange(cameraPosition);
        }
    }

    public void onCreateView()
    {
        Logger.debug(LOG_TAG, "onCreateView");
    }

    public void onDestroyView()
    {
        Logger.debug(LOG_TAG, "onDestroyView");
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        for (BaseMapOverlay overlay : mOverlayList)
        {
            // Stops at the first overlay that reports the click as handled.
            if (overlay.onInfoWindowClick(marker)) break;
        }
    }

    @Override
    public void onMapClick(LatLng point)
    {
        for (BaseMapOverlay baseMapOverlay : mOverlayList)
        {
            baseMapOverlay.onMapClick(point);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        for (BaseMapOverlay overlay : mOverlayList)
        {
            // True tells the map the click was consumed; false lets the map run its default marker
            // behaviour.
            if (overlay.onMarkerClick(marker)) return true;
        }
        return false;
    }

    public void onPause()
    {
        Logger.debug(LOG_TAG, "onPause");
    }

    public void onResume()
    {
        Logger.debug(LOG_TAG, "onResume");
    }

    public void pushOnCreateView(Bundle inState)
    {
        Logger.debug(LOG_TAG, "pushOnCreateView");
        mSavedInstance = inState;
        // The MapView is told at once; only the manager and overlay callbacks wait for the queue.
        mMapView.onCreate(mSavedInstance);
        // Holding the queue's lock keeps this put from landing between run's drainTo and addAll,
        // which would reorder events.
        synchronized (mLifeCycleQueue)
        {
            try
            {
                mLifeCycleQueue.put(ManagerLifecycle.onCreated);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    public void pushOnDestroyView()
    {
        Logger.debug(LOG_TAG, "pushOnDestroyView");
        mMapView.onDestroy();
        // Set before the event is queued so run's earlier waits stop even if run never reaches the
        // relay loop.
        mInterrupted = true;
        synchronized (mLifeCycleQueue)
        {
            try
            {
                mLifeCycleQueue.put(ManagerLifecycle.onDestroyed);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    public void pushOnLowMemory()
    {
        Logger.debug(LOG_TAG, "pushOnLowMemory");
        mMapView.onLowMemory();
    }

    public void pushOnPause()
    {
        Logger.debug(LOG_TAG, "pushOnPause");
        mMapView.onPause();
        synchronized (mLifeCycleQueue)
        {
            try
            {
                mLifeCycleQueue.put(ManagerLifecycle.onPaused);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    public void pushOnResume()
    {
        Logger.debug(LOG_TAG, "pushOnResume");
        mMapView.onResume();
        synchronized (mLifeCycleQueue)
        {
            try
            {
                mLifeCycleQueue.put(ManagerLifecycle.onResumed);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    /**
     * A MapView item means run is still waiting for the map; null items are dropped.
     */
    private void publishProgress(final Object item)
    {
        if(item != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The wake-up Object from onDestroyed matches no branch and does nothing.
                    if (item instanceof ManagerLifecycle)
                    {
                        Logger.debug(LOG_TAG, "publishProgress - doLifecycleOnUiThread");
                        doLifecycleOnUiThread((ManagerLifecycle) item);
                    }
                    else if (item instanceof BaseMapOverlay)
                    {
                        Logger.debug(LOG_TAG, "publishProgress - doAddOverlayOnUiThread");
                        doAddOverlayOnUiThread((BaseMapOverlay) item);
                    }
                    else if (item instanceof MapView)
                    {
                        Logger.debug(LOG_TAG, "publishProgress - doMapSetupOnUiThread");
                        doMapSetupOnUiThread();
                    }
                }
            });
        }
    }

    final void doAddOverlayOnUiThread(BaseMapOverlay overlay)
    {
        mOverlayList.add(overlay);

        // Replays the missed steps so a late overlay reaches the current state; for example, with
        // mAsyncLifecycle at onPaused it gets onCreate, onResume and onPause, while onPreCreate or
        // onDestroyed leave it untouched.
        switch (mAsyncLifecycle)
        {
            case onPreCreate:
                break;
            case onCreated:
                overlay.onCreate();
                break;
            case onResumed:
                overlay.onCreate();
                overlay.onResume();
                break;
            case onPaused:
                overlay.onCreate();
                overlay.onResume();
                overlay.onPause();
                break;
            default:
                break;
        }
    }

    final void doLifecycleOnUiThread(ManagerLifecycle lifecycle)
    {
        // For example, if the first event is onCreated, the overlays that loadOverlays adds sit in
        // the queue behind it, so they miss the loop below and get onCreate later from
        // doAddOverlayOnUiThread, since mAsyncLifecycle is then onCreated.
        if (!mLoadedOverlays)
        {
            loadOverlays();
            mLoadedOverlays = true;
        }

        switch (lifecycle)
        {
            case onCreated:
                onCreateView();
                break;
            case onResumed:
                onResume();
                break;
            case onPaused:
                onPause();
                break;
            case onDestroyed:
                onDestroyView();
                break;
            default:
                break;
        }

        // Manager hooks run before overlay hooks for each event.
        for (BaseMapOverlay overlay : mOverlayList)
        {
            switch (lifecycle)
            {
                case onCreated:
                    overlay.onCreate();
                    break;
                case onResumed:
                    overlay.onResume();
                    break;
                case onPaused:
                    overlay.onPause();
                    break;
                case onDestroyed:
                    overlay.onDestroy();
                    break;
                default:
                    break;
            }
        }

        // Recorded after the overlays are notified, so overlays added later catch up from this
        // state.
        mAsyncLifecycle = lifecycle;
        if(lifecycle == ManagerLifecycle.onDestroyed)
        {
            // Ends run's relay loop and lets the next create cycle load overlays again.
            mRunning = false;
            mLoadedOverlays = false;
            try
            {
                // Wakes a take() that may be blocked on an empty queue, so run sees mRunning false
                // and stops.
                mLifeCycleQueue.put(new Object());
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    final void doMapSetupOnUiThread()
    {
        // Initializing first lets factory classes such as CameraUpdateFactory work once the map
        // exists.
        MapsInitializer.initialize(this.mActivity);

        if (mMapView != null)
        {
            try
            {
                // A thrown NullPointerException leaves mMap null, so run posts the MapView again
                // after 500 ms.
                mMap = mMapView.getMap();
            }
            catch (NullPointerException ex)
            {
                Logger.error(LOG_TAG, "getMap returns null! - retrying", ex);
                Life360SilentException.report(ex);
                mMap = null;
            }

            if(mMap != null)
            {
                mMap.setOnMarkerClickListener(this);
                mMap.setOnInfoWindowClickListener(this);
                mMap.setOnMapClickListener(this);
                mMap.setOnCameraChangeListener(this);
                mMap.setInfoWindowAdapter(mInfoWindowAdapter);
                // Applies padding stored by any setPadding call made before the map existed.
                mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);

                // Disable map controls and gestures.
                UiSettings uiSettings = mMap.getUiSettings();
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setTiltGesturesEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
            }
        }
    }

    /**
     * Set Google Maps view padding
     * @param leftPadding   Padding on the left hand side of the view, in pixels.
     * @param topPadding    Padding on the top side of the view, in pixels.
     * @param rightPadding  Padding on the right side of the view, in pixels.
     * @param bottomPadding Padding at the bottom of the view, in pixels.
     */
    public void setPadding(int leftPadding, int topPadding, int rightPadding, int bottomPadding)
    {
        mLeftPadding = leftPadding;
        mTopPadding = topPadding;
        mRightPadding = rightPadding;
        mBottomPadding = bottomPadding;
        // Without a map the values wait in the fields for doMapSetupOnUiThread.
        if(mMap != null) mMap.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
    }

    /**
     * The first overlay that returns a view supplies the whole window; if none does, the map falls
     * back to getInfoContents, whose null gives the default window.
     */
    final GoogleMap.InfoWindowAdapter mInfoWindowAdapter = new GoogleMap.InfoWindowAdapter()
    {
        @Override
        public View getInfoWindow(Marker marker)
        {
            for(BaseMapOverlay overlay : mOverlayList)
            {
                View infoView = overlay.getInfoWindow(marker);
                if(infoView != null) return infoView;
            }
            return null;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            return null;
        }
    };

    @Override
    public void run()
    {
        Logger.debug(LOG_TAG, "run - start");

        // Wait for user and circle data
        Circle circle = null;
        Object me = null;
        // Re-requests updates every 500 ms until both are present or pushOnDestroyView sets
        // mInterrupted.
        while((circle == null || me == null) && !mInterrupted)
        {
            if (circle == null) circle = mCirclesManager.getActiveCircle();
            if (me == null) me = mUserManager.getUser();
            if (circle == null) UpdateService.requestCircleUpdate(mActivity);
            if (me == null) mUserManager.refreshUser();
            // Sleeps only while something is still missing, so if both are found on the first pass
            // run moves on at once.
            if (circle == null || me == null) DisplayUtils.sleep(500L);
        }
        Logger.debug(LOG_TAG, "run - have user and circle");

        // Exits after destroy without relaying anything left in the queue.
        if(mInterrupted) return;

        // wait until a resume event has been queued
        boolean paused = true;
        List<Object> lifeCycleList = new ArrayList<Object>();
        // The sleep comes first, so at least one 500 ms wait happens before the queue is checked.
        while(paused && !mInterrupted)
        {
            DisplayUtils.sleep(500L);
            lifeCycleList.clear();
            synchronized (mLifeCycleQueue)
            {
                // Drains only to look for onResumed; addAll puts the items back in their original
                // order, so none are lost before the relay loop.
                mLifeCycleQueue.drainTo(lifeCycleList);
                for (Object item : lifeCycleList)
                {
                    if (item instanceof ManagerLifecycle)
                    {
                        if (item == ManagerLifecycle.onResumed)
                        {
                            paused = false;
                        }
                    }
                }
                mLifeCycleQueue.addAll(lifeCycleList);
            }
        }
        Logger.debug(LOG_TAG, "run - resumed!");

        if(mInterrupted) return;

        //wait for map
        while(mMap == null && !mInterrupted)
        {
            // Each pass posts the MapView so the Handler's thread retries getMap until mMap is
            // set.
            publishProgress(mMapView);
            DisplayUtils.sleep(500L);
        }
        Logger.debug(LOG_TAG, "run - have map");

        if(mInterrupted) return;

        // Blocks in take() until an item arrives; the onDestroyed handling sets mRunning false.
        while(mRunning)
        {
            try
            {
                Object item = mLifeCycleQueue.take();
                publishProgress(item);
            }
            catch (InterruptedException ignored)
            {
            }
        }

        Logger.debug(LOG_TAG, "run - stop");
    }
}
