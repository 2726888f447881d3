/*
 * Lets a view pager size its height to its first child instead of filling the available space.
 * onMeasure lets the pager measure normally, re-measures child 0 with the pager's own specs, then
 * replaces only the height using measureHeight.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An exact spec wins; otherwise the child's measured height is used, capped by the spec size
     * under AT_MOST, e.g. AT_MOST 300 with a 120 px child gives 120, while UNSPECIFIED leaves it
     * uncapped.
     */
    private int measureHeight(int measureSpec, View view) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        else {
            // If no view is given, assume the view's height is zero.
            result = view == null ? 0 : view.getMeasuredHeight();

            if (specMode == MeasureSpec.AT_MOST)
            {
                // Take the smaller of the two sizes to be the height.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View view = getChildAt(0);

        if (view != null) {
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int height = measureHeight(heightMeasureSpec, view);

        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
