/*
 * Nudges a user who is alone in their circle to invite others, with up to six messages chosen by
 * display count. It becomes active, past BaseNudge's spacing rule, when the circle has exactly one
 * member and the account is at least 55 minutes old. It retires once the circle gains a second
 * member. The title is the circle's name, and tapping it opens the account screen for the current
 * circle.
 */
package com.miritec.android.ui.nudges;

import com.miritec.android.R;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.account.AccountIntents;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.IntentTagger;
import com.miritec.utils360.NudgeCategory;

import java.util.Locale;

public class InviteNudge extends BaseNudge {

    public InviteNudge(Context context) {
        super(context);
    }

    @Override
    public NudgeCategory getCategory() {
        return NudgeCategory.ACTIVATION;
    }

    @Override
    protected String getName() {
        return InviteNudge.class.getSimpleName();
    }

    @Override
    public String getDeepLinkAction() {
        return getContext().getString(R.string.deep_link_nudge_invite);
    }

    @Override
    public String getDeepLinkActionCopy() {
        return getContext().getString(R.string.pushNudgeTrack);
    }

    @Override
    public int getMaxDisplayCount() {
        // Allows display counts 0 to 5; count 5 uses the shared 6Plus text.
        return 6;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    protected int getColor() {
        return getContext().getResources().getColor(R.color.l360_green);
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Intent intent = AccountIntents.createIntent(getContext(), CircleManager.getInstance(getContext()).getCircleId());
        // A display count of 1 gives push-noinvites-2-open.
        IntentTagger.tag(intent, String.format(Locale.US, "push-noinvites-%d-open", 1 + getDisplayCount()));
        // The class-name category keeps this pending intent from replacing those of other nudges
        // that also use request code 0.
        intent.addCategory(getName());

        return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected String getTitleCopy() {
        CircleManager cm = CircleManager.getInstance(getContext());
        Circle circle = cm.getCircle();

        String name = null;
        if (circle == null) {
            // With no circle, the title is a solo-name string formatted with the user's own first
            // name.
            name = getContext().getString(R.string.pushNudgeSoloFamilyName, cm.getMe().firstName);
        } else {
            name = circle.getName();
        }

        return name;
    }

    @Override
    protected String getTextCopy() {
        Context context = getContext();
        String text;

        switch (getDisplayCount()) {
        case 0:
            text = context.getString(R.string.pushNudgeNoInvites1);
            break;
        case 1:
            text = context.getString(R.string.pushNudgeNoInvites2);
            break;
        case 2:
            text = context.getString(R.string.pushNudgeNoInvites3);
            break;
        case 3:
            text = context.getString(R.string.pushNudgeNoInvites4);
            break;
        case 4:
            text = context.getString(R.string.pushNudgeNoInvites5);
            break;
        default:
            text = context.getString(R.string.pushNudgeNoInvites6Plus);
            break;
        }

        return text;
    }

    @Override
    protected boolean onTrigger() {
        boolean result = super.onTrigger();
        if (result) {
            // Sent only when the notification went out, using the same 1-based number as the open
            // tag.
            Analytics.trackEvent(String.format(Locale.US, "push-noinvites-%d", 1 + getDisplayCount()));
        }

        return result;
    }

    @Override
    public boolean isActive(long time) {
        boolean result = super.isActive(time);
        if (result) {
            CircleManager cm = CircleManager.getInstance(getContext());
            Circle circle = cm.getCircle();
            FamilyMember me = cm.getMe();

            // Exactly one member means the user is alone, so a circle of two or more fails this
            // check.
            result = circle != null && circle.getMemberCount() == 1 && me != null
                    && System.currentTimeMillis() >= me.createdAt * 1000L + NudgeTimer.MIN_INTERVAL;
        }

        return result;
    }

    @Override
    public boolean isAlive() {
        boolean alive = super.isAlive();
        if (alive) {
            CircleManager cm = CircleManager.getInstance(getContext());
            Circle circle = cm.getCircle();

            // Using <= 1 keeps the nudge alive when there is no circle or the circle has at most
            // one member.
            alive = circle == null || circle.getMemberCount() <= 1;
        }

        return alive;
    }

}
