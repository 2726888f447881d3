package com.miritec.android.ui.notification_center;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miritec.android.R;
import com.miritec.android.models.gson.Notification;

/**
 * A nudge's button: its deep link action opens (through DeepLinkLauncher); the card is handled.
 */
class NudgePrimaryClickListener extends ConsumeClickListener {
    NudgePrimaryClickListener(NotificationCenterAdapter adapter, Notification notification) {
        super(adapter, notification);
    }

    /**
     * Opens &lt;scheme&gt;://&lt;action&gt; in the app, which DeepLinkLauncher takes.
     */
    static void openDeepLink(Context context, String action) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.deeplink_scheme) + "://" + action))
                .setPackage(context.getPackageName()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        openDeepLink(adapter.context, notification.extras.deepLinkAction);
    }
}
