package com.miritec.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.NetworkImageView;
import com.miritec.android.AppExecutors;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.network.api.maps.MapUrlBuilder;
import com.miritec.android.R;
import com.miritec.android.utils.DisplayUtils;

/**
 * Loads a static map image centred on mLocation and draws the accuracy circle and pin on top of
 * it.
 */
public class StaticMapView extends NetworkImageView
{
    private int MAX_ZOOM = 16;

    // If you increase this value, it will appear that the user is at a farther
    // distance
    private float PADDING_FACTOR = 1.1f;

    static Paint sRadiusPaint = null;
    static Bitmap sMapPin = null;

    Location mLocation;
    private int mMapWidth = 0;
    private int mMapHeight = 0;

    /**
     * Must call this function whenever the mLocation is changed so we can
     * recompute the zoom level.
     */
    final int computeZoomLevel()
    {

        // Tile size in pixels depends on the screen density.
        int GOOGLE_MAP_PIXEL_SIZE;

        if (getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH)
        {
            GOOGLE_MAP_PIXEL_SIZE = 256;
        }
        else
        {
            GOOGLE_MAP_PIXEL_SIZE = 512;
        }

        // Map width measured in tiles.
        float minZoomLevelBasedOnMapSize = 1.0f * mMapWidth / GOOGLE_MAP_PIXEL_SIZE;

        // Fraction of the earth's circumference the map has to span to show
        // the accuracy circle with padding.
        double metersPerPixel = mLocation.getAccuracy() * 2 * PADDING_FACTOR
                * (1.0f * mMapWidth / mMapHeight) / 40075016;

        // Zoom level at which that fraction fits into the map width.
        double zoomLevel = Math.log(minZoomLevelBasedOnMapSize / metersPerPixel)
                / Math.log(2);

        // Worked example: width 512 and height 256 at high density or lower gives 2 tiles. The
        // fraction for 100 m accuracy is 440 * 2 / 40075016, about 2.2e-5. log2(2 / 2.2e-5) is
        // about 16.5, which floors to 16 and is capped at MAX_ZOOM (16). Zero accuracy gives
        // infinity, which casts to Integer.MAX_VALUE and is also capped at 16.
        return Math.min(MAX_ZOOM, (int) Math.abs(Math.floor(zoomLevel)));
    }

    private void init(Context context)
    {

        // The paint and pin are static and shared by every instance, so they are loaded once with
        // the first instance's resources.
        if (sRadiusPaint == null || sMapPin == null)
        {
            sRadiusPaint = new Paint();
            sRadiusPaint.setColor(context.getResources().getColor(R.color.map_location_radius));
            sRadiusPaint.setAntiAlias(true);
            sMapPin = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_map_marker);
        }

        // CENTER draws the map at its own pixel size, so the bitmap centre stays the view centre.
        setScaleType(ScaleType.CENTER);
        setErrorImageResId(R.drawable.blank_map_background);
    }

    private void reload()
    {
        int w = getWidth();
        int h = getHeight();

        // Before layout or before a location is set there is nothing to request. Attaching,
        // resizing or setLocation calls this again.
        if (w == 0 || h == 0 || mLocation == null)
        {
            return;
        }

        // Stored so computeZoomLevel and setImageBitmap use the same size as the requested URL.
        mMapWidth = w;
        mMapHeight = h;

        Context context = getContext();

        double latitude = mLocation.getLatitude();
        double longitude = mLocation.getLongitude();
        int zoomLevel = computeZoomLevel();
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        String url = MapUrlBuilder.buildUrl(latitude, longitude, zoomLevel, mMapWidth, mMapHeight, densityDpi);

        setImageUrl(url, ImageLoaderProvider.getImageLoader(context));
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The size or location may have been set while the view was detached.
        reload();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int cornerRadiusInPixels = DisplayUtils.dpToPx(getContext(), 6);

        Path mMapFramePath = new Path();
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        mMapFramePath.addRoundRect(r, cornerRadiusInPixels, cornerRadiusInPixels, Path.Direction.CW);

        try
        {
            // If clipping is unsupported, the map is drawn with square corners.
            canvas.clipPath(mMapFramePath);
        } catch (UnsupportedOperationException e)
        {
            // Ignore (happens if hw accelerated)
        }

        // Fills the area the centred map image does not cover, and shows while the image is
        // loading.
        canvas.drawColor(getResources().getColor(R.color.map_background));
        super.onDraw(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A reload happens when the width or the height differs from the last request.
        if (w != mMapWidth || h != mMapHeight)
        {
            reload();
        }
    }

    /**
     * Sets the bitmap, while drawing circle + marker
     */
    @Override
    public void setImageBitmap(final Bitmap bitmap)
    {
        // A null bitmap clears the image right away, with no overlay work.
        if (bitmap == null)
        {
            super.setImageBitmap(null);
            return;
        }

        // The overlay is drawn off the main thread on a mutable ARGB_8888 copy, so the bitmap
        // passed in is left unchanged.
        // Zoom and accuracy are read here on the main thread, so the overlay uses consistent values.
        final int zoomLevel = computeZoomLevel();
        final float accuracy = mLocation.getAccuracy();
        AppExecutors.getBackgroundExecutor().execute(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas mapCanvas = new Canvas(bitmapCopy);

                        // World width in pixels at this zoom. Worked example: zoom 16 gives 256 *
                        // 65536 = 16777216 px, doubled above high density.
                        double screenSize = (256 * Math.pow(2, zoomLevel));
                        int scale = 1;
                        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH)
                        {
                            scale = 2;
                        }
                        screenSize *= scale;
                        // Accuracy as a share of the circumference, times the world width. Worked
                        // example: 100 m at zoom 16 is 100 / 40075016 * 16777216, which rounds to
                        // 42 px, or 84 px above high density.
                        int radius = Math.round(accuracy / 40075016f * (int) screenSize);

                        // The map URL is centred on the location, so the pin goes at the bitmap
                        // centre.
                        int X = (bitmapCopy.getWidth() / 2);
                        int Y = (bitmapCopy.getHeight() / 2);

                        // Draw circle
                        mapCanvas.drawCircle(X, Y, radius, sRadiusPaint);

                        // Draw the map pin
                        mapCanvas.drawBitmap(sMapPin, X - (sMapPin.getWidth() / 2), Y - (sMapPin.getHeight() / 2), null);

                        // The view may only be updated on the main thread.
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Calls the parent directly; going through this override would
                                // draw the overlay again on a background thread.
                                StaticMapView.super.setImageBitmap(bitmapCopy);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Reloads only when latitude, longitude or accuracy differ from the current location, so
     * repeated identical fixes do not refetch the map.
     */
    public void setLocation(Location location)
    {
        if (location != null && (mLocation == null ||
                location.getLatitude() != mLocation.getLatitude() ||
                location.getLongitude() != mLocation.getLongitude() ||
                location.getAccuracy() != mLocation.getAccuracy()))
                {
        mLocation = location;
        reload();
    }
    }

    public StaticMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

}
