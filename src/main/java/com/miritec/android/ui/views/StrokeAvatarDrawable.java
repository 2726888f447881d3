/*
 * Draws a round avatar framed by a circular stroke, with an optional status badge in the top-right
 * corner, and can render itself into a map-marker bitmap descriptor. The stroke paint, sizes,
 * colour and badge bitmaps are static and shared by all instances; loadResources fills them once,
 * and hasLoadedResources reports them ready only when the parent's resources are loaded and the
 * stroke paint exists. The intrinsic size grows by the stroke on each side, so draw insets the
 * parent's avatar by that width and paints the ring in the freed margin.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.R;
import com.miritec.android.utils.DisplayUtils;

public class StrokeAvatarDrawable extends RoundAvatarDrawable
{
    private static Paint sStrokePaint;
    private static int sStrokeSize;
    private static int sSelectedStrokeColor;

    private static Bitmap sStaleStatusIcon;
    private static Bitmap sPendingStatusIcon;
    private static Bitmap sPausedStatusIcon;
    private static int sStatusIconOffset;

    private boolean mDisplayStatus;

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = canvas.getClipBounds();
        int size = Math.min(bounds.width(), bounds.height());
        int bitmapHalfSize = size / 2;
        // Example: with 100 px bounds and a 4 px stroke, the centre offset is 50 and the inner
        // avatar radius is (100 - 8) / 2 = 46.
        int radius = (size - 2 * sStrokeSize) / 2;

        // Draw avatar
        canvas.save();
        // Clips the parent drawing to the bounds minus the stroke on every side, so the avatar
        // stays inside the ring.
        canvas.clipRect(bounds.left + sStrokeSize, bounds.top + sStrokeSize,
                bounds.right - sStrokeSize, bounds.bottom - sStrokeSize);
        super.draw(canvas);
        canvas.restore();

        // Draw the stroke
        sStrokePaint.setColor(isSelected() ? sSelectedStrokeColor : Color.WHITE);
        // The ring radius is the avatar radius plus half the stroke minus 1 px, and the paint is 1
        // px wider than the stroke; in the example the 5 px line at radius 47 spans 44.5 to 49.5,
        // overlapping the avatar edge and staying inside the 50 px half size.
        canvas.drawCircle(bitmapHalfSize + bounds.left, bitmapHalfSize + bounds.top, radius + sStrokeSize / 2 - 1, sStrokePaint);

        if (mDisplayStatus && mMemberList.size() > 0)
        {
            FamilyMember acc = mMemberList.get(0);
            if (acc != null)
            {
                Bitmap statusIcon = null;
                // Pending and stale badges apply only to members other than the current user.
                if (!acc.isCurrentUser(mContext))
                {
                    if (acc.getState() == FamilyMember.State.INVITED)
                    {
                        statusIcon = sPendingStatusIcon;
                    }
                    else if (acc.getState() == FamilyMember.State.STALE)
                    {
                        statusIcon = sStaleStatusIcon;
                    }
                }

                // Checked after the block above and for any member, the current user included, so
                // an active member with location sharing off always gets the paused badge.
                if (acc.getState() == FamilyMember.State.ACTIVE && !acc.features.shareLocation)
                {
                    statusIcon = sPausedStatusIcon;
                }

                if (statusIcon != null)
                {
                    canvas.drawBitmap(statusIcon, bounds.right - statusIcon.getWidth() - sStatusIconOffset, bounds.top + sStatusIconOffset, null);
                }
            }
        }
    }

    public StrokeAvatarDrawable(Context context)
    {
        super(context);
    }

    @Override
    public int getIntrinsicHeight()
    {
        return super.getIntrinsicHeight() + 2 * sStrokeSize;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return super.getIntrinsicWidth() + 2 * sStrokeSize;
    }

    @Override
    protected boolean hasLoadedResources()
    {
        return super.hasLoadedResources() && sStrokePaint != null;
    }

    @Override
    protected void loadResources(Resources res)
    {
        super.loadResources(res);
        // Static values are loaded only while the check fails, so later instances reuse what the
        // first one decoded.
        if (!hasLoadedResources())
        {
            sStrokeSize = res.getDimensionPixelSize(R.dimen.avatar_marker_stroke_size);

            sSelectedStrokeColor = res.getColor(R.color.avatar_marker_stroke_color);

            sStrokePaint = new Paint();
            sStrokePaint.setAntiAlias(true);
            sStrokePaint.setStyle(Paint.Style.STROKE);
            sStrokePaint.setStrokeWidth(sStrokeSize + 1.0f);

            sStatusIconOffset = res.getDimensionPixelSize(R.dimen.avatar_marker_status_icon_offset);

            sStaleStatusIcon = BitmapFactory.decodeResource(res, R.drawable.avatar_marker_stale);
            sPausedStatusIcon = BitmapFactory.decodeResource(res, R.drawable.avatar_marker_paused);
            sPendingStatusIcon = BitmapFactory.decodeResource(res, R.drawable.avatar_marker_pending);
        }
    }

    /**
     * Display the status icon.
     *
     * @param displayStatus true to display status icon, false otherwise.
     */
    public void setDisplayStatus(boolean displayStatus)
    {
        mDisplayStatus = displayStatus;
        invalidateSelf();
    }

    public BitmapDescriptor toBitmapDescriptor()
    {
        DisplayUtils.ensureNotMainThread();

        // Sized to the intrinsic dimensions, so the clip bounds of the new canvas cover the avatar
        // plus the ring on every side.
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
