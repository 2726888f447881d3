/*
 * Opens adding a new circle from a marketing card through a deep link.
 */
package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.R;

/**
 * "New circle" on a marketing card: adding a circle opens.
 */
class MarketingCreateCirclePrimaryClickListener implements View.OnClickListener {
    private final NotificationCenterAdapter adapter;

    MarketingCreateCirclePrimaryClickListener(NotificationCenterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Reuses NudgePrimaryClickListener's deep-link opener with the add-circle link from
        // resources; no notification is held, so the card is not consumed.
        NudgePrimaryClickListener.openDeepLink(adapter.context, adapter.context.getString(R.string.deeplink_add_circle));
    }
}
