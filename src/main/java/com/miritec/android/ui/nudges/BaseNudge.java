/*
 * Sends a nudge notification for the current circle to the notification center and sets the
 * spacing and cap rules that subclasses narrow with their own circle checks. Subclasses supply the
 * message text, the deep-link action and its label, and a per-nudge display limit.
 */
package com.miritec.android.ui.nudges;

import com.miritec.android.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.models.gson.User;
import com.miritec.utils360.NudgeService;
import com.miritec.utils360.Nudge;

/**
 * {@link Nudge} that posts a nudge notification with a deep link action for the current circle.
 */
public abstract class BaseNudge extends Nudge {

    /**
     * Checked with <=, so nudges stay alive up to and including an overall count of seven.
     */
    private static final int MAX_OVERALL_NUDGES = 7;

    public BaseNudge(Context context) {
        super(context);
    }

    public abstract String getDeepLinkAction();

    public abstract String getDeepLinkActionCopy();

    public abstract int getMaxDisplayCount();

    @Override
    protected int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    protected Bitmap getLargeIcon() {
        return null;
    }

    @Override
    protected boolean onTrigger() {
        String circleId = CircleManager.getInstance(getContext()).getCircleId();
        String text = getTextCopy();
        String deepLinkAction = getDeepLinkAction();
        String deepLinkActionCopy = getDeepLinkActionCopy();
        // If any of these is empty, nothing is sent and false is returned, so subclasses skip
        // their analytics events too.
        if (TextUtils.isEmpty(circleId) || TextUtils.isEmpty(text)
                || TextUtils.isEmpty(deepLinkAction)
                || TextUtils.isEmpty(deepLinkActionCopy)) {
            return false;
        }

        Notification notification = new Notification.Builder()
                .setCircle(circleId)
                .setType(PushNotificationType.TYPE_NUDGE)
                .setExtraMessage(text)
                .setExtraDeepLinkAction(deepLinkAction, deepLinkActionCopy)
                .build();
        NotificationCenterManager.getInstance(getContext()).send(notification);

        return true;
    }

    @Override
    public boolean isActive(long time) {
        // True only when more than 55 minutes have passed since the last nudge of any kind. A last
        // nudge at 3,300,000 ms needs a time above 6,600,000.
        return time - NudgeTimer.MIN_INTERVAL > NudgeService.getLastNudgeTime(getContext());
    }

    @Override
    public boolean isAlive() {
        return User.isAuthenticated(getContext()) && NudgeService.getNudgeCount(getContext()) <= MAX_OVERALL_NUDGES
                && getDisplayCount() < getMaxDisplayCount();
    }

}
