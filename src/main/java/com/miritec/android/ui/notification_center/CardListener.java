package com.miritec.android.ui.notification_center;

import android.view.View;

/**
 * Told when a card's action has succeeded and the card is handled.
 */
public interface CardListener {
    void onCardDismissed(String id, View card);
}
