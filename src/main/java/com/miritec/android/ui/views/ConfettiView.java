/*
 * Draws falling confetti as short coloured lines. startWave adds a batch of Confetti pieces at a
 * given height. Each onDraw moves every piece down, draws it, and requests another frame while any
 * piece is still above the bottom edge plus one max height, or while cycling is on. onSizeChanged
 * sets the width that pieces are spread over and the batch size (width / 10). With cycling on,
 * pieces that fall past the bottom are moved back to the top.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;

public class ConfettiView extends View {

	static final int[] COLORS = {
			Color.parseColor("#9346cb"),
			Color.parseColor("#ea3590"),
			Color.parseColor("#f27249"),
	};

	private final Paint mConfettiPaint;
	private final ArrayList<Confetti> mConfetties;
	/**
	 * This default matches the default width (1080 / 10) and is used until onSizeChanged sets the
	 * real count.
	 */
	private int mNumConfetties = 108;
	private boolean mCycle = false;
	private float mAngle = 0;

	final int mConfettiMaxHeight;
	final int mConfettiMinHeight;
	final int mConfettiMaxDensity;
	final int mConfettiMaxTilt;
	int mWidth = 1080;

	public ConfettiView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mConfettiMaxHeight = DisplayUtils.dipToPx(context, 20);
		mConfettiMinHeight = DisplayUtils.dipToPx(context, 3);
		mConfettiMaxDensity = DisplayUtils.dipToPx(context, 10);
		mConfettiMaxTilt = DisplayUtils.dipToPx(context, 10);

		mConfettiPaint = new Paint();
		mConfetties = new ArrayList<>();
	}

	public void clear() {
		mConfetties.clear();
		invalidate();
	}

	/**
	 * Pieces are appended to any already present, so repeated waves add up until clear() empties
	 * the list.
	 */
	public void startWave(int aStartHeight) {
		for(int i = 0; i < mNumConfetties; ++i) {
			mConfetties.add(new Confetti(this, aStartHeight));
		}

		invalidate();
	}

	public void setCycle(boolean aCycle) {
		mCycle = aCycle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With cycling on and at least one piece present, redrawing continues even after every
		// piece has left the view.
		boolean needInvalidate = mCycle && mConfetties.size() > 0;
		double px;

		mAngle += 0.01f;
		for (int i = 0; i < mConfetties.size(); ++i) {
			Confetti confetti = mConfetties.get(i);

			px = confetti.x + Math.sin(mAngle);
			// Each frame a piece drops by (cos(...) + 1 + radius / 2) / 2; e.g. radius 10 falls
			// between 2.5 and 3.5 px per frame, so larger pieces fall faster.
			confetti.y += (Math.cos(mAngle + confetti.density) + 1 + confetti.radius / 2) / 2;

			// Keep animating while any confetti is still on screen
			if (!(confetti.y > getHeight() + mConfettiMaxHeight)) {
				needInvalidate = true;
			}
			else if (mCycle) {
				confetti.y = 0;
			}
				
			confetti.tiltAngle += confetti.tiltAngleIncremental;
			// i / 3 is integer division, so each run of three consecutive pieces shares one phase
			// offset; the tilt swings within ±15.
			confetti.tilt = (float) (Math.sin(confetti.tiltAngle - (i / 3))) * 15;
			// Opacity fades in over 13 frames: 12 steps of 0.08 reach 0.96, and the 13th is capped
			// at 1.0.
			confetti.opacity = Math.min(1.0f, confetti.opacity + 0.08f);

			mConfettiPaint.setStrokeWidth(confetti.radius / 2);
			mConfettiPaint.setColor(confetti.color);
			mConfettiPaint.setAlpha((int)(confetti.opacity * 255));

			canvas.drawLine(
					(float) (px) + confetti.tilt + confetti.radius / 4,
					confetti.y,
					(float) (px) + confetti.tilt,
					confetti.y + confetti.tilt + confetti.radius / 4,
					mConfettiPaint
			);
		}

		if(needInvalidate) {
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = w;
		// The wave size follows the width; e.g. a 720 px wide view adds 72 pieces per startWave.
		mNumConfetties = mWidth / 10;
	}
}
