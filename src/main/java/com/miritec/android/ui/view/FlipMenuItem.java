/*
 * A collapsible row inflated from a layout: a title area with an arrow image, and below it a group
 * of data views. Clicking the title area toggles that group's visibility and swaps the arrow
 * between up and down drawables. Every constructor runs init first, so the child views are bound
 * before a title, data text or arrow setting is applied. Data can be plain text, HTML or a
 * SpannableString, and the last two get clickable links.
 */
package com.miritec.android.ui.view;

import com.miritec.android.R;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlipMenuItem extends LinearLayout implements View.OnClickListener {
    private TextView mTitleText;
    private TextView mDataText;

    private ImageView mImg;
    private ViewGroup mDataViewGroup;

    public FlipMenuItem(Context context) {
        super(context);
        init();
    }

    public FlipMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlipMenuItem(Context context, CharSequence title, Boolean arrow) {
        this(context);

        // arrow is unboxed here, so it must be non-null.
        if (!arrow) {
            findViewById(R.id.arrow).setVisibility(View.GONE);
        }

        mTitleText.setText(title);
    }

    public FlipMenuItem(Context context, CharSequence title, CharSequence data, Boolean arrow) {
        this(context, title, arrow);

        // Only an object whose exact class is SpannableString takes the span path, and anything
        // else is set as ordinary data.
        if(data.getClass() != SpannableString.class) {
            mDataText.setText(data);
        }
        else {
            setDataFromSpannable((SpannableString) data);
        }
    }

    private void init() {
        inflate(getContext(), R.layout.view_flip_menu_item, this);
        mTitleText = (TextView) findViewById(R.id.title);
        mDataText = (TextView) findViewById(R.id.data);
        mImg = (ImageView) findViewById(R.id.img);
        mDataViewGroup = (ViewGroup) findViewById(R.id.data_views);

        // Only the title area toggles the row, not the whole item.
        findViewById(R.id.title_wrap).setOnClickListener(this);
    }

    public void addViewToData(View view) {
        mDataViewGroup.addView(view);
    }

    @Override
    public void onClick(View view) {
        // Any state other than VISIBLE counts as collapsed, so a click on a hidden group expands
        // it.
        if (mDataViewGroup.getVisibility() != VISIBLE) {
            mImg.setBackgroundResource(R.drawable.sm_up_arrow);
            mDataViewGroup.setVisibility(VISIBLE);
        }
        else {
            mImg.setBackgroundResource(R.drawable.sm_down_arrow);
            mDataViewGroup.setVisibility(GONE);
        }
    }

    public void setData(CharSequence data) {
        mDataText.setText(data);
    }

    public void setDataFromHtml(CharSequence data) {
        // Auto-linking is turned off and LinkMovementMethod is set, so the links in the parsed
        // HTML respond to taps.
        mDataText.setAutoLinkMask(0);
        mDataText.setMovementMethod(LinkMovementMethod.getInstance());
        mDataText.setText(Html.fromHtml(data.toString()));
    }

    public void setDataFromSpannable(SpannableString data) {
        mDataText.setAutoLinkMask(0);
        mDataText.setMovementMethod(LinkMovementMethod.getInstance());
        // BufferType.SPANNABLE keeps the spans in the data, and the movement method set above
        // makes its links clickable.
        mDataText.setText(data, TextView.BufferType.SPANNABLE);
    }

}
