package com.miritec.android.ui.notification_center;

import android.view.View;

import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.ui.onboarding.OnboardingAvatarChooserActivity;

/**
 * "Add a picture" on a marketing card: choosing the user's picture opens; the card is handled.
 */
class MarketingAddPicturePrimaryClickListener extends ConsumeClickListener {
    MarketingAddPicturePrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        OnboardingAvatarChooserActivity.start(adapter.context, UserManager.getInstance(adapter.context).getUserId());
    }
}
