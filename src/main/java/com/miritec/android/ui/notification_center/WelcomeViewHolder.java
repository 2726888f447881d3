package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * The welcome card: text, then a footer once handled.
 */
class WelcomeViewHolder extends NotificationViewHolder {
    WelcomeViewHolder(View view) {
        super(view);
        showOnly();
    }
}
