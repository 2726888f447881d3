package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.R;
import com.miritec.android.models.gson.Notification;

/**
 * "Add a member" on a marketing card: inviting to the active circle opens; the card is handled.
 */
class MarketingNewInvitePrimaryClickListener extends ConsumeClickListener {
    MarketingNewInvitePrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        NudgePrimaryClickListener.openDeepLink(adapter.context, adapter.context.getString(R.string.deeplink_invite));
    }
}
