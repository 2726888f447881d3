/*
 * A Drawable that draws a bell bitmap centred in its bounds. When a circle is active, it also
 * draws that circle's unread-count badge just right of centre. Drawing positions are worked out on
 * the first draw and kept in static fields, so every instance shares them. The drawable's
 * intrinsic size is the bell's size. Calling activeCircleChange forces a redraw, which reads the
 * active circle and its count again.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.utils.BadgeRenderer;
import com.miritec.android.utils.DisplayUtils;

public class NotificationBellDrawable extends Drawable {

	final Bitmap mBell;
	final Resources mResources;
	final Context mContext;
	final NotificationCenterManager mNotificationCenterManager;
	final CircleManager mCirclesManager;

	/**
	 * -1 means the positions are not yet computed. Once set, they are never recomputed, even if
	 * the bounds change later.
	 */
	private static int mBellX = -1, mBellY = -1;
	private static int mBadgeX = -1, mBadgeY = -1;

	private void initializeSpacing(Canvas canvas, Rect rect) {
		if (mBellX != -1) // only initialize if haven't done yet
			return;
		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;

		// With 100x80 bounds and a 40x30 bell, the bell goes at (30, 25). The badge goes at x = 50
		// + 3dp and y = 40 - 15 = 25, level with the bell's top.
		mBellX = (width - mBell.getWidth()) / 2;
		mBellY = (height - mBell.getHeight()) / 2;

		mBadgeX = width / 2 + DisplayUtils.dpToPx(mResources, 3);
		mBadgeY = height / 2 - mBell.getHeight() / 2;
	}

	public NotificationBellDrawable(Context context) {
		DisplayUtils.init();
		mResources = context.getResources();
		// The application context is kept instead of the caller's context.
		mContext = context.getApplicationContext();
		mBell = BitmapFactory.decodeResource(mResources, R.drawable.life360_top_notifications_v2);
		mNotificationCenterManager = NotificationCenterManager.getInstance(context);
		mCirclesManager = CircleManager.getInstance(context);
	}

	@Override
	public void draw(Canvas canvas) {
		
		Rect b = getBounds();
		
		initializeSpacing(canvas, b);

		canvas.drawBitmap(mBell, mBellX, mBellY, null);

		// draw badge
		String circleId = mCirclesManager.getActiveCircleId();
		// With no active circle, only the bell is drawn.
		if (!TextUtils.isEmpty(circleId)) {
			int notificationCount = mNotificationCenterManager.getUnreadCount(circleId);
			BadgeRenderer.drawBadge(canvas, mResources, notificationCount, mBadgeX, mBadgeY);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return mBell.getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return mBell.getWidth();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * Invalidating makes the host call draw again, which picks up the new active circle's unread
	 * count.
	 */
	public void activeCircleChange() {
		invalidateSelf();
	}

}
