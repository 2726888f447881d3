/*
 * Plays an animated GIF decoded into a Movie from a raw resource, given either by the first
 * GifView styled attribute or later through setRawResource. onDraw picks the frame from the uptime
 * elapsed since the first draw, wrapped by the movie duration, then calls invalidate so that
 * drawing repeats every frame. onMeasure sizes the view to the movie.
 */
package com.miritec.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.miritec.android.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * View that plays an animated GIF from a raw resource.
 */
public class GifView extends View
{
    private Movie mMovie;
    /**
     * Zero means no frame has been drawn yet; the first onDraw stores its uptime here as the
     * animation start.
     */
    private long mMovieStart;
    private static final int MIN_DURATION_MILLIS = 1000;

    public GifView(Context context)
    {
        super(context);
        init(context);
    }

    public GifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);

        TypedArray attr_ = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GifView, 0, 0);
        try {
            // -1 is the default when the attribute is absent, and then no movie is loaded and the
            // view measures 0 by 0.
            int resource_id = attr_.getResourceId(0, -1);
            if (resource_id != -1) {
                setRawResource(resource_id);
            }
        } finally {
             attr_.recycle();
        }
    }

    @SuppressLint("NewApi")
    private void init(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Paint p_ = new Paint();
            p_.setAntiAlias(true);
            // turn off hardware acceleration on honeycomb and above to allow animated GIFs to run
            setLayerType(View.LAYER_TYPE_SOFTWARE, p_);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        long l_ = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = l_;
        }

        if (mMovie != null) {
            int duration_ = mMovie.duration();
            // A zero duration would make the modulo below divide by zero, so one second is used
            // instead.
            if (duration_ == 0) {
                duration_ = MIN_DURATION_MILLIS;
            }

            // Position within the loop: for example, a start of 5000 ms, a current time of 7250 ms
            // and a duration of 1000 give 250.
            int i_ = (int) ((l_ - mMovieStart) % duration_);
            mMovie.setTime(i_);
            // Drawing at the view size minus the movie size puts the movie's right and bottom
            // edges on the view's own.
            mMovie.draw(canvas, getWidth() - mMovie.width(), getHeight() - mMovie.height());
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int wInfo, int hInfo)
    {
        // The measure specs are ignored, so the view's size is always the movie's own.
        if (mMovie == null) {
            setMeasuredDimension(0,0);
        } else {
            setMeasuredDimension(mMovie.width(), mMovie.height());
        }
    }

    public void setRawResource(int id)
    {
        InputStream is_ = getContext().getResources().openRawResource(id);
        try {
            mMovie = Movie.decodeStream(is_);
        } finally {
            try {
                is_.close();
            } catch (IOException e) {
                // nothing more can be done with the stream here
            }
        }
        // Requests layout so that onMeasure picks up the new movie's size.
        requestLayout();
    }
}
