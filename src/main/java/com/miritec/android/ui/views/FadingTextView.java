package com.miritec.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * A TextView that can fade its text in.
 */
public class FadingTextView extends TextView {

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the view and fades it from transparent to opaque.
     */
    public void fadeIn() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        setVisibility(VISIBLE);
        startAnimation(animation);
    }
}
