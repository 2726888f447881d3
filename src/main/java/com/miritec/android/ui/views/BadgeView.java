/*
 * Draws a count badge by handing the stored count and the view's center point to BadgeRenderer on
 * each draw. setCount stores the number and requests a redraw, and onSizeChanged recomputes the
 * center.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miritec.android.utils.BadgeRenderer;

/**
 * A basic view for rendering the badge
 */
public class BadgeView extends ImageView {

    private int mCount;
    /**
     * Both coordinates stay -1 until the first size change, so a draw before layout passes -1 to
     * the renderer.
     */
    private int mBadgeX = -1;
    private int mBadgeY = -1;

    private final Resources mResources;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResources = context.getResources();
    }

    @Override
    public void onDraw(Canvas canvas) {
        BadgeRenderer.drawBadge(canvas, mResources, mCount, mBadgeX, mBadgeY, false, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mBadgeX = w / 2;
        mBadgeY = h / 2;
    }

    /**
     * Set the number being displayed on the badge
     *
     * @param count number to display
     */
    public void setCount(int count) {
        mCount = count;
        invalidate();
    }
}
