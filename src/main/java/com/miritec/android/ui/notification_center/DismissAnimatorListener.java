/*
 * Restores a card's layout after its dismissal animation ends or is cancelled, then asks the
 * adapter to bind the card again. The listener is built with the layer's and the card's params and
 * the heights they had before the animation. Those heights are written back when the animation
 * finishes. The rebind happens only while the holder still shows the same notification.
 */
package com.miritec.android.ui.notification_center;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

/**
 * When a card's dismissal ends (or stops), the sizes the animation changed are put back and the
 * card is bound again, now as handled.
 */
class DismissAnimatorListener extends AnimatorListenerAdapter {
    private final NotificationCenterAdapter adapter;
    private final String id;
    private final NotificationViewHolder holder;
    /**
     * footerHeight and cardHeight are the heights taken before the dismissal; they are written
     * back into these same params objects at the end.
     */
    private final FrameLayout.LayoutParams footerParams;
    private final int footerHeight;
    private final RecyclerView.LayoutParams cardParams;
    private final int cardHeight;

    DismissAnimatorListener(NotificationCenterAdapter adapter, String id, NotificationViewHolder holder,
            FrameLayout.LayoutParams footerParams, int footerHeight, RecyclerView.LayoutParams cardParams, int cardHeight) {
        this.adapter = adapter;
        this.id = id;
        this.holder = holder;
        this.footerParams = footerParams;
        this.footerHeight = footerHeight;
        this.cardParams = cardParams;
        this.cardHeight = cardHeight;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The old heights and full opacity go back first, so a recycled holder is not left
        // collapsed, stretched or faded for the next card it shows.
        footerParams.height = footerHeight;
        holder.dismissLayer.setLayoutParams(footerParams);
        holder.dismissLayer.setAlpha(1);
        cardParams.height = cardHeight;
        holder.card.setLayoutParams(cardParams);
        int position = holder.getAdapterPosition();
        // A cancelled animator also ends up here, and by then the holder may be bound to another
        // card; only a holder still showing this id and still in the adapter is rebound.
        if (id.equals(holder.notificationId) && position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position);
        }
    }
}
