package com.miritec.android.ui.notification_center;

import java.util.Collections;

/**
 * Takes the card at a list position out of the list: its cursor row is hidden.
 */
class DelayedDismissRunnable implements Runnable {
    private final NotificationCenterAdapter adapter;
    private final int position;
    private final String id;

    DelayedDismissRunnable(NotificationCenterAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.id = position >= 0 && position < adapter.getItemCount()
                ? adapter.getNotification(position).id : null;
    }

    /**
     * The list position of the card with this id, -1 when it is not listed.
     */
    static int positionOf(NotificationCenterAdapter adapter, String id) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (id.equals(adapter.getNotification(i).id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void run() {
        int current = id == null ? -1 : positionOf(adapter, id);
        if (current < 0 || current >= adapter.getItemCount()) {
            return;
        }
        adapter.hiddenPositions.add(adapter.getCursorPosition(current));
        Collections.sort(adapter.hiddenPositions);
        adapter.notifyItemRemoved(current);
    }
}
