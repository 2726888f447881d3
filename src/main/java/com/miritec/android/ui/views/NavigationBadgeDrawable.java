/*
 * Draws a badge through BadgeRenderer, with sizes given in dp and converted to pixels for the
 * given context. It reports an intrinsic height of 35 dp and no intrinsic width of its own, and
 * setAlpha and setColorFilter have no effect.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.miritec.android.utils.BadgeRenderer;
import com.miritec.android.utils.DisplayUtils;

public class NavigationBadgeDrawable extends Drawable {

    private Context mContext;
    public NavigationBadgeDrawable(Context context)
    {
        mContext = context;
    }

    @Override
    public void draw(Canvas c) {
        // The clip is read from the canvas, not from this drawable's bounds.
        Rect r = c.getClipBounds();
        // extend the clip 20 dp above the current bounds
        Rect bounds = new Rect(r.left, r.top - DisplayUtils.dpToPx(mContext, 20), r.right, r.bottom);
        c.save();
        c.clipRect(bounds);
        BadgeRenderer.drawBadge(c, mContext.getResources(), DisplayUtils.dpToPx(mContext, 31), DisplayUtils.dpToPx(mContext, 4));
        c.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return DisplayUtils.dpToPx(mContext, 35);
    }

    @Override
    public int getIntrinsicWidth() {
        // Defers to Drawable, which returns -1, meaning no intrinsic width.
        return super.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
