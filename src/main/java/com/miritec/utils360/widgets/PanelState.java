package com.miritec.utils360.widgets;

/**
 * Where the panel of a SlidingUpPanelLayout rests.
 */
public enum PanelState {
    HIDDEN,
    COLLAPSED,
    ANCHORED,
    EXPANDED
}
