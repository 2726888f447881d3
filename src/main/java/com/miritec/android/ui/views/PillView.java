/*
 * A TextView used as a two-state pill. setChecked swaps both the background drawable and the text
 * colour to match the state, with white text when checked. Every constructor starts the pill
 * unchecked.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miritec.android.R;

public class PillView extends TextView {

	private boolean mChecked;

	public PillView(Context context) {
		super(context);
		init();
	}

	public PillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PillView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setChecked(false);	
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		this.mChecked = checked;
		// The background and text colour are always set together, so the two never show different
		// states.
		setBackgroundResource(mChecked?R.drawable.badge_selected: R.drawable.badge_unselected);
		Resources resources = getResources();
		setTextColor(resources.getColor(mChecked?android.R.color.white: R.color.life_blue));
	}
}
