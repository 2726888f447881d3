/*
 * Shows a captioned value as a vertical LinearLayout that holds a label TextView above a value
 * TextView, both created in code rather than inflated. The FieldView styled attributes supply the
 * value's text size and color, with resource defaults, plus the starting label and value text;
 * setVisibility keeps both children in step with the container.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.R;

public class FieldView extends LinearLayout {
    private TextView mLabelView;
    private TextView mTextView;

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        setOrientation(VERTICAL);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FieldView, 0, 0);

        mLabelView = new TextView(context);
        mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.font_label));
        mLabelView.setTextColor(res.getColor(R.color.black_3));
        addView(mLabelView);

        // The value view is built with the same attribute set, so TextView attributes written on
        // the FieldView tag also apply to it.
        mTextView = new TextView(context, attrs);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, res.getDimension(R.dimen.font_field_value)));
        mTextView.setTextColor(a.getColor(1, res.getColor(R.color.black_4)));
        addView(mTextView);

        // Index 2 is the label and 3 the value text; the finally block recycles the TypedArray
        // even if setting the text throws.
        try {
            setLabel(a.getString(2));
            setText(a.getString(3));
        } finally {
            a.recycle();
        }
    }
    public void setLabel(CharSequence label) {
        mLabelView.setText(label);
    }
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        mLabelView.setVisibility(visibility);
        mTextView.setVisibility(visibility);
    }
}
