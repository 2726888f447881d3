package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * A list card: one line per kind of change.
 */
class ListViewHolder extends NotificationViewHolder {
    ListViewHolder(View view) {
        super(view);
        showOnly(itemsContainer);
    }
}
