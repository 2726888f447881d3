package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * An instructional or message card: text only.
 */
class BasicViewHolder extends NotificationViewHolder {
    BasicViewHolder(View view) {
        super(view);
        showOnly();
    }
}
