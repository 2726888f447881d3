/*
 * A drawable that paints a notification badge for one circle id, asking NotificationCenterManager
 * for the count and CircleManager for the active circle on each draw. It draws nothing until
 * setCircleToListen gives a non-empty id, and its intrinsic size is the badge size from
 * BadgeRenderer.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.utils.BadgeRenderer;
import com.miritec.android.utils.DisplayUtils;

public class SpinnerNotificationCountDrawable extends Drawable
{

	/** This drawable listens to a specific circle id. **/
	private String mCircleId;
	private final Resources mResources;

	private final NotificationCenterManager mNotificationCenterManager;
	private final CircleManager mCirclesManager;

	public SpinnerNotificationCountDrawable(Context context)
	{
		mResources = context.getResources();
		mNotificationCenterManager = NotificationCenterManager.getInstance(context);
		mCirclesManager = CircleManager.getInstance(context);
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (!TextUtils.isEmpty(mCircleId))
		{
			Rect bounds = getBounds();

			int w = bounds.right - bounds.left;
			int h = bounds.bottom - bounds.top;

			// The last-but-one argument is true only when the listened circle is the active one.
			// The count is read at draw time, so a changed count shows only after the drawable is
			// redrawn.
			BadgeRenderer.drawBadge(canvas,
							mResources,
							mNotificationCenterManager.getNotificationCount(mCircleId),
							w / 2,
							h / 2,
							mCircleId.equals(mCirclesManager.getActiveCircleId()),
							false);
		}
	}

	@Override
	public int getIntrinsicHeight()
	{
		return BadgeRenderer.getBadgeHeight(mResources);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return BadgeRenderer.getBadgeWidth(mResources);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	/**
	 * Stores the id without invalidating, so the new circle appears on the next draw.
	 */
	public void setCircleToListen(String circleId)
	{
		DisplayUtils.checkThread();
		mCircleId = circleId;
	}
}
