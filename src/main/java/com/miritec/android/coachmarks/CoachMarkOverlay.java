/*
 * Paints a translucent fill over its whole area, then erases a circle at each target so the target
 * shows through, with that target's hint centered under the hole. Targets and hints sit in two
 * parallel lists that addTarget fills, and onShown passes the event to the listener when the
 * flipper puts this overlay on screen.
 */
package com.miritec.android.coachmarks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One coach mark: dims the screen except for a ring around each target view, with the target's
 * hint text, if any, below it.
 */
public class CoachMarkOverlay extends View {
	/**
	 * Index i of mTexts is the hint for target i, or null for none, because both addTarget
	 * overloads append to both lists.
	 */
	private final List<View> mTargets = new ArrayList<>();
	private final List<String> mTexts = new ArrayList<>();
	private final Paint mClear = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CoachMarkShowListener mListener;

	public CoachMarkOverlay(Context context) {
		super(context);
		// The CLEAR paint erases pixels of this view's own layer, and the software layer gives the
		// view one, so the holes open onto what lies beneath.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		mClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mText.setColor(Color.WHITE);
		mText.setTextAlign(Paint.Align.CENTER);
		mText.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnShowListener(CoachMarkShowListener listener) {
		mListener = listener;
	}

	public void addTarget(View view) {
		mTargets.add(view);
		mTexts.add(null);
		invalidate();
	}

	public void addTarget(View view, int textId) {
		mTargets.add(view);
		mTexts.add(getContext().getString(textId));
		invalidate();
	}

	void onShown() {
		if (mListener != null) {
			mListener.onShow(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xB4000000);
		// Window positions minus this view's own origin give canvas coordinates. For example, an
		// 80x40 target at (100, 300) under an overlay at (0, 50) gets center (140, 270) and radius
		// 40.
		int[] origin = new int[2];
		getLocationInWindow(origin);
		int[] at = new int[2];
		for (int i = 0; i < mTargets.size(); i++) {
			View target = mTargets.get(i);
			target.getLocationInWindow(at);
			float cx = at[0] - origin[0] + target.getWidth() / 2f;
			float cy = at[1] - origin[1] + target.getHeight() / 2f;
			float radius = Math.max(target.getWidth(), target.getHeight()) / 2f;
			canvas.drawCircle(cx, cy, radius, mClear);
			if (mTexts.get(i) != null) {
				canvas.drawText(mTexts.get(i), cx, cy + radius + mText.getTextSize() * 1.5f, mText);
			}
		}
	}
}
