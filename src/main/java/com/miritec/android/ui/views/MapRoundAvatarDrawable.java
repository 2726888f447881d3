/*
 * Builds a map marker image in three steps. The avatar drawn by StrokeAvatarDrawable is clipped to
 * a square near the top. An arrow bitmap is placed below it, overlapping its bottom edge. A shadow
 * bitmap is then filled in only behind what is already drawn. The image takes the shadow bitmap's
 * size.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.R;

/**
 * This drawable draws a round avatar image with an outer border,
 * then draws a pointer below it, overlapping the outer border, and a shadow behind.
 *
 * The drawable should be anchored so that the arrow tip points to the location.
 */
public class MapRoundAvatarDrawable extends StrokeAvatarDrawable {
    /**
     * Shared by all instances and loaded once by loadResources; draw, getIntrinsicWidth and
     * getIntrinsicHeight need that call to have run first.
     */
    static private Bitmap sShadowBitmap, sArrowBitmap;
    static private Paint sShadowPaint;
    static private int sArrowOffset, sShadowOffset;

    /**
     * Anchor point as fractions of the image width and height; for example, 0.87 of a 100 px tall
     * image is 87 px down.
     */
    private static final float ANCHOR_X = 0.5f, ANCHOR_Y = 0.87f;

    public MapRoundAvatarDrawable(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        int centerX = getBounds().width() / 2;
        int halfSize = super.getIntrinsicWidth() / 2;
        canvas.save();
        // The clip is a square as wide as the avatar's intrinsic width, centered horizontally and
        // moved down by sShadowOffset; for example, a 120 px wide image with a 100 px avatar clips
        // x from 10 to 110.
        canvas.clipRect(
                centerX-halfSize,
                sShadowOffset,
                centerX+halfSize,
                sShadowOffset + super.getIntrinsicWidth());
        super.draw(canvas); //draw image
        canvas.restore();

        // The arrow's top is the avatar's bottom edge (its width plus sShadowOffset) moved up by
        // sArrowOffset, so the two overlap.
        canvas.drawBitmap(sArrowBitmap, centerX - sArrowBitmap.getWidth() / 2, super.getIntrinsicWidth() - sArrowOffset + sShadowOffset, null);
        // Must come last, because the DST_OVER paint fills only pixels that are still transparent.
        canvas.drawBitmap(sShadowBitmap, 0, 0, sShadowPaint);
    }

    public float getAnchorX() { return ANCHOR_X; }
    public float getAnchorY() { return ANCHOR_Y; }

    @Override
    public int getIntrinsicHeight() {
        return sShadowBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return sShadowBitmap.getWidth();
    }

    @Override
    protected boolean hasLoadedResources() {
        return super.hasLoadedResources() && sShadowBitmap != null;
    }

    @Override
    protected void loadResources(Resources resources) {
        super.loadResources(resources);
        // Checked after super.loadResources so the superclass resources count too; the static
        // bitmaps are decoded only while sShadowBitmap is still null.
        if (!hasLoadedResources()) {
            sShadowBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_style_round_avatar_shadow);
            sArrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_style_round_avatar_arrow);
            sShadowPaint = new Paint();
            sShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER)); //only draw shadow where nothing has been drawn yet
            sArrowOffset = resources.getDimensionPixelSize(R.dimen.map_round_avatar_arrow_offset);
            sShadowOffset = resources.getDimensionPixelSize(R.dimen.map_round_avatar_shadow_offset);
        }
    }

    @Override
    public BitmapDescriptor toBitmapDescriptor() {
        return BitmapDescriptorFactory.fromBitmap(toBitmap());
    }
}
