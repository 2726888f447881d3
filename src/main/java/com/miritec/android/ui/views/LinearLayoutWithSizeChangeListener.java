/*
 * Reports this layout's size to one OnSizeChangeListener, fed from three sources: the global
 * layout callback, onLayout when the bounds changed, and onSizeChanged. Each source stores the
 * latest width and height in shared fields and posts one runnable, which reads the fields only
 * when it runs. Several posts made before it runs therefore all deliver the newest size, and the
 * listener may receive the same size more than once.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class LinearLayoutWithSizeChangeListener extends LinearLayout {
    OnSizeChangeListener mListener;
    /**
     * Width and height in pixels, as returned by getWidth and getHeight or taken from the layout
     * bounds.
     */
    int mDpWidth = 0;
    int mDpHeight = 0;

    public LinearLayoutWithSizeChangeListener(Context context) {
        super(context);
        init();
    }

    public LinearLayoutWithSizeChangeListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onSizeChanged(mDpWidth, mDpHeight);
            }
        }
    };

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init has already added the listener, so removing it first keeps it registered only once
        // on the observer that is current after attach.
        ViewTreeObserver observer = getViewTreeObserver();
        observer.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        observer.addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        super.onDetachedFromWindow();
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mDpWidth = getWidth();
            mDpHeight = getHeight();
            // notify the listener on the UI thread later
            post(mRunnable);
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Skips when the bounds did not change or no listener is set; onGlobalLayout still posts
        // in those cases.
        if (!changed || (mListener == null)) {
            return;
        }

        mDpWidth  = r - l;
        mDpHeight = b - t;

        // notify the listener on the UI thread later
        post(mRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener == null) {
            return;
        }

        mDpWidth = w;
        mDpHeight = h;
        post(mRunnable);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        mListener = listener;
        // Posting here gives a newly set listener the last stored size, which is 0 by 0 before any
        // layout.
        post(mRunnable);
    }

    public interface OnSizeChangeListener {
        public void onSizeChanged(int dpWidth, int dpHeight);
    }
}
