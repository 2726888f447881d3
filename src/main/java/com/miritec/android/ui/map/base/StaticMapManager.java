package com.miritec.android.ui.map.base;

import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Manages all the overlays for static map views (pins, circles, etc)
 */
public class StaticMapManager extends MapManager
{
    private ProgressBar mSpinner;

    /**
     * Set when onCreated is delivered. Until then centerOnPoint only stores its values, and
     * onResume draws them.
     */
    private boolean mMapLoaded = false;

    private LatLng mCenterPoint;
    private boolean mShouldDrawCircle = false;
    private float mRadius;
    private int mColor;
    private BitmapDescriptor mDescriptor;
    private Pair<Float, Float> mAnchors;
    private Marker mMarker;
    private Circle mCircle;

    /**
     * Creates a new StaticMapManager
     *
     * @param activity The activity this map is used in
     * @param mapView  The map view this manager will control
     * @param progressBar  The spinner displayed until the pin is placed
     */
    public StaticMapManager(FragmentActivity activity, MapView mapView, ProgressBar progressBar)
    {
        super(activity, mapView);
        mSpinner = progressBar;
    }

    @Override
    public void loadOverlays()
    {
        // No custom overlays for this map
    }

    @Override
    public void onCreateView()
    {
        super.onCreateView();
        mMapLoaded = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mMap is non-null here because MapManager delivers lifecycle events only after the map is
        // set up. Turning off all gestures keeps the map static.
        mMap.getUiSettings().setAllGesturesEnabled(false);

        // The spinner shows and the map hides until a marker exists. addPin below flips both as
        // soon as a center point is known.
        if (mMarker != null)
        {
            if (mSpinner != null)
            {
                mSpinner.setVisibility(View.GONE);
            }

            mMapView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mSpinner != null)
            {
                mSpinner.setVisibility(View.VISIBLE);
            }
            mMapView.setVisibility(View.GONE);
        }

        // Each resume places the pin and circle again from the stored values.
        if (mCenterPoint != null) addPin();
        if (mShouldDrawCircle) drawCircle();
    }

    /**
     * Centers the map on a point and places a pin at that point with the specified image
     *
     * @param centerPoint     The point to center the map on
     * @param bitmapImage     The image to display for the pin at that point
     */
    public void centerOnPoint(LatLng centerPoint, BitmapDescriptor bitmapImage)
    {
        centerOnPoint(centerPoint, bitmapImage, (Pair<Float, Float>) null);
    }

    /**
     * Centers the map on a point and places a pin at that point with the specified image
     *
     * @param centerPoint     The point to center the map on
     * @param bitmapImage     The image to display for the pin at that point
     * @param anchor          X,Y Anchor values for the pin body
     */
    public void centerOnPoint(LatLng centerPoint, BitmapDescriptor bitmapImage, Pair<Float, Float> anchor)
    {
        mCenterPoint = centerPoint;
        mDescriptor = bitmapImage;
        mAnchors = anchor;

        // Before onCreated, the pin is left for onResume to place.
        if (mMapLoaded) addPin();
    }

    /**
     * Centers the map on a point and places a pin at that point with the specified image
     *
     * @param centerPoint     The point to center the map on
     * @param bitmapImage     The image to display for the pin at that point
     * @param anchor          X,Y Anchor values for the pin body
     * @param radiusInMeters  The radius, in meters of the circle to draw around the center
     * @param fillColor       The fill color of the circle
     */
    public void centerOnPoint(LatLng centerPoint, BitmapDescriptor bitmapImage, Pair<Float, Float> anchor, float radiusInMeters, int fillColor)
    {
        // Sets mCenterPoint first, which drawCircle uses as the circle's center.
        centerOnPoint(centerPoint, bitmapImage, anchor);

        mRadius = radiusInMeters;
        mColor = fillColor;
        mShouldDrawCircle = true;

        if (mMapLoaded)
        {
            drawCircle();
        }
    }

    // For Circle Overlay
    private void drawCircle()
    {
        CircleOptions options = new CircleOptions();
        options.center(mCenterPoint);
        options.fillColor(mColor);
        options.radius(mRadius);
        // Zero stroke width draws only the fill.
        options.strokeWidth(0f);
        // The circle of an earlier call or resume is replaced, not doubled.
        if (mCircle != null) mCircle.remove();
        mCircle = mMap.addCircle(options);
    }

    // For Pin Overlay
    private void addPin()
    {
        if (mSpinner != null)
        {
            mSpinner.setVisibility(View.GONE);
        }

        mMapView.setVisibility(View.VISIBLE);

        MarkerOptions options = new MarkerOptions();

        // Without anchors the marker keeps the library's default anchor.
        if (mAnchors != null)
            options.anchor(mAnchors.first, mAnchors.second);

        options.position(mCenterPoint);
        // Fixed zoom level 12, centered on the pin.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mCenterPoint, 12);
        mMap.moveCamera(center);

        if (mDescriptor != null) options.icon(mDescriptor);
        // The pin of an earlier call or resume is replaced, with the same image.
        if (mMarker != null) mMarker.remove();
        mMarker = mMap.addMarker(options);
    }
}
