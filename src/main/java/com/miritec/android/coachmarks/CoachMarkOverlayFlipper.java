package com.miritec.android.coachmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miritec.utils360.DialogQueue;

/**
 * Shows the coach marks of a screen as steps, one overlay per step, in a dialog queue's turn.
 * Screens add each step's overlay when its targets are laid out; steps show in order as their
 * overlays are there, and a tap moves on. Once every step was seen, the marks count as seen for
 * good and the queue goes on.
 */
public class CoachMarkOverlayFlipper extends FrameLayout implements DialogQueue.Item, View.OnClickListener {
	private static final String PREFS = "coach_marks";
	private static final String KEY_COMPLETE = "complete_";
	private CoachMarkOverlay[] mOverlays = new CoachMarkOverlay[0];
	private boolean[] mSeen = new boolean[0];
	private final TextView mContinue;
	private DialogQueue mQueue;
	private int mStep = -1;
	private boolean mStarted;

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
		mStep = -1;
		mStarted = false;
		mSeen = new boolean[mOverlays.length];
		removeAllViews();
		setVisibility(GONE);
	}

	public void setStepCount(int count) {
		mOverlays = new CoachMarkOverlay[count];
		mSeen = new boolean[count];
	}

	public void setContinueText(String text) {
		mContinue.setText(text);
	}

	public boolean isShowingOverlay() {
		return mStep >= 0;
	}

	public void addOverlay(CoachMarkOverlay overlay, int step) {
		if (step >= mOverlays.length) {
			return;
		}
		mOverlays[step] = overlay;
		if (mStarted && mStep < 0) {
			showNextStep();
		}
	}

	@Override
	public void show(DialogQueue queue) {
		mQueue = queue;
		mStarted = true;
		showNextStep();
	}

	@Override
	public void onClick(View v) {
		if (mStep < 0) {
			return;
		}
		mSeen[mStep] = true;
		mStep = -1;
		removeAllViews();
		for (boolean seen : mSeen) {
			if (!seen) {
				showNextStep();
				return;
			}
		}
		getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key(), true).apply();
		setVisibility(GONE);
		if (mQueue != null) {
			mQueue.showNext();
		}
	}

	/**
	 * The first step not seen whose overlay is there; without one the flipper waits, hidden.
	 */
	private void showNextStep() {
		int unseen = 0;
		for (int i = 0; i < mOverlays.length; i++) {
			unseen += mSeen[i] ? 0 : 1;
		}
		for (int i = 0; i < mOverlays.length; i++) {
			if (!mSeen[i] && mOverlays[i] != null) {
				mStep = i;
				addView(mOverlays[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (unseen > 1) {
					addView(mContinue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
				}
				setVisibility(VISIBLE);
				mOverlays[i].onShown();
				return;
			}
		}
		setVisibility(GONE);
	}
}
