package com.miritec.android.coachmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miritec.utils360.DialogQueue;

/**
 * Shows the coach marks of a screen as steps, one overlay per step, in a dialog queue's turn. A
 * tap moves to the next step; after the last one the marks count as seen for good.
 */
public class CoachMarkOverlayFlipper extends FrameLayout implements DialogQueue.Item, View.OnClickListener {
	private static final String PREFS = "coach_marks";
	private static final String KEY_COMPLETE = "complete_";
	private CoachMarkOverlay[] mOverlays = new CoachMarkOverlay[0];
	private final TextView mContinue;
	private DialogQueue mQueue;
	private int mStep;
	private boolean mStarted;
	private boolean mShowing;

	public CoachMarkOverlayFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContinue = new TextView(context);
		mContinue.setTextColor(0xFFFFFFFF);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		mContinue.setPadding(pad, pad, pad, pad);
		setOnClickListener(this);
		setVisibility(GONE);
	}

	private String key() {
		return KEY_COMPLETE + getId();
	}

	public boolean isComplete() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key(), false);
	}

	public void reset() {
		mStep = 0;
		mStarted = false;
		mShowing = false;
		removeAllViews();
		setVisibility(GONE);
	}

	public void setStepCount(int count) {
		mOverlays = new CoachMarkOverlay[count];
	}

	public void setContinueText(String text) {
		mContinue.setText(text);
	}

	public boolean isShowingOverlay() {
		return mShowing;
	}

	/**
	 * Sets the overlay of a step; if the flipper is waiting on that step, it shows now.
	 */
	public void addOverlay(CoachMarkOverlay overlay, int step) {
		if (step >= mOverlays.length) {
			return;
		}
		mOverlays[step] = overlay;
		if (mStarted && !mShowing && step == mStep) {
			showStep();
		}
	}

	@Override
	public void show(DialogQueue queue) {
		mQueue = queue;
		mStarted = true;
		setVisibility(VISIBLE);
		showStep();
	}

	@Override
	public void onClick(View v) {
		if (!mShowing) {
			return;
		}
		mStep++;
		mShowing = false;
		removeAllViews();
		if (mStep >= mOverlays.length) {
			getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key(), true).apply();
			setVisibility(GONE);
			if (mQueue != null) {
				mQueue.showNext();
			}
		} else {
			showStep();
		}
	}

	private void showStep() {
		CoachMarkOverlay overlay = mStep < mOverlays.length ? mOverlays[mStep] : null;
		if (overlay == null) {
			return;
		}
		removeAllViews();
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (mStep < mOverlays.length - 1) {
			addView(mContinue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
		mShowing = true;
		overlay.onShown();
	}
}
