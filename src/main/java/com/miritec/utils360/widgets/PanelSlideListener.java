package com.miritec.utils360.widgets;

import android.view.View;

/**
 * Hears the panel of a SlidingUpPanelLayout move and come to rest.
 */
public interface PanelSlideListener {
    /** offset: 0 collapsed, 1 expanded, below 0 on the way to hidden. */
    void onPanelSlide(View panel, float offset);

    void onPanelCollapsed(View panel);

    void onPanelAnchored(View panel);

    void onPanelExpanded(View panel);

    void onPanelHidden(View panel);
}
