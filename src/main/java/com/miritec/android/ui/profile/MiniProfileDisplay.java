package com.miritec.android.ui.profile;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.miritec.android.R;
import com.miritec.utils360.widgets.PanelState;
import com.miritec.utils360.widgets.SlidingUpPanelLayout;

/**
 * Shows the mini profile of the member just selected on the map: the map's profile panel comes
 * up collapsed when it is hidden. Nothing happens outside the map.
 */
public class MiniProfileDisplay {
    public static void show(FragmentActivity activity, FragmentManager fragmentManager) {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        if (panel != null && panel.getPanelState() == PanelState.HIDDEN) {
            panel.setPanelState(PanelState.COLLAPSED);
        }
    }
}
