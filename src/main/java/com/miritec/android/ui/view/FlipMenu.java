/*
 * A vertical LinearLayout with a fixed background that holds a stack of FlipMenuItem rows. The
 * addMenuItem overloads build an item from a title, optional data text and an arrow flag, which
 * defaults to shown. Each item is appended at full width and wrap-content height and returned, so
 * callers can configure it further. getMenuItem casts the child at an index back to FlipMenuItem.
 */
package com.miritec.android.ui.view;

import com.miritec.android.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FlipMenu extends LinearLayout {
    public FlipMenu(Context context) {
        super(context);
        init();
    }

    public FlipMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.flip_menu_single);
        setOrientation(VERTICAL);
    }

    public FlipMenuItem addMenuItem(CharSequence title) {
        // Shows the arrow by default.
        return addMenuItem(title, true);
    }

    public FlipMenuItem addMenuItem(CharSequence title, Boolean arrow) {
        final FlipMenuItem item = new FlipMenuItem(getContext(), title, arrow);
        addMenuItem(item);
        return item;
    }

    public FlipMenuItem addMenuItem(CharSequence title, CharSequence data) {
        return addMenuItem(title, data, true);
    }

    public FlipMenuItem addMenuItem(CharSequence title, CharSequence data, Boolean arrow) {
        final FlipMenuItem item = new FlipMenuItem(getContext(), title, data, arrow);
        addMenuItem(item);
        return item;
    }

    public void addMenuItem(final FlipMenuItem item) {
        // Each row fills the menu's width and is as tall as its content.
        addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public FlipMenuItem getMenuItem(final int index) {
        // A child of another type throws ClassCastException here, and an index with no child
        // yields null.
        FlipMenuItem item = (FlipMenuItem) getChildAt(index);
        return item;
    }
}
