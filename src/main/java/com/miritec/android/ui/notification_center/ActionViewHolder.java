package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * An actionable card: an icon beside the text.
 */
class ActionViewHolder extends NotificationViewHolder {
    ActionViewHolder(View view) {
        super(view);
        showOnly(iconView);
    }
}
