package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.ui.places.PlaceEditor;

/**
 * "Add a place" on a marketing card: a new place of the active circle opens.
 */
class MarketingAddPlacePrimaryClickListener implements View.OnClickListener {
    private final NotificationCenterAdapter adapter;

    MarketingAddPlacePrimaryClickListener(NotificationCenterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        PlaceEditor.start(adapter.context);
    }
}
