package com.miritec.android.ui.notification_center;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Each frame of a card's dismissal: the buttons' layer takes the animated height while the card
 * keeps the height it had, and the animation stops when the holder is bound to another card.
 */
class DismissHeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final NotificationCenterAdapter adapter;
    private final String id;
    private final NotificationViewHolder holder;
    private final RecyclerView.LayoutParams cardParams;
    private final AnimatorSet animator;

    DismissHeightUpdateListener(NotificationCenterAdapter adapter, String id, NotificationViewHolder holder,
            RecyclerView.LayoutParams cardParams, AnimatorSet animator) {
        this.adapter = adapter;
        this.id = id;
        this.holder = holder;
        this.cardParams = cardParams;
        this.animator = animator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!id.equals(holder.notificationId)) {
            animator.cancel();
            return;
        }
        if (cardParams.height == ViewGroup.LayoutParams.WRAP_CONTENT && holder.card.getHeight() > 0) {
            cardParams.height = holder.card.getHeight();
            holder.card.setLayoutParams(cardParams);
        }
        ViewGroup.LayoutParams footerParams = holder.dismissLayer.getLayoutParams();
        footerParams.height = (Integer) animation.getAnimatedValue();
        holder.dismissLayer.setLayoutParams(footerParams);
    }
}
