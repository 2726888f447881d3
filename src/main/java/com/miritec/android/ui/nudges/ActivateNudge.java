/*
 * Prompts a user whose circle has members but is not yet activated, with up to six messages that
 * change on each display. isActive and isAlive add circle checks on top of BaseNudge's spacing and
 * cap rules. The nudge fires only once the latest invite and the user's account are each at least
 * 55 minutes old, and it retires once the circle is activated. Title and text depend on the
 * pending-invite count and on how often this nudge has already been shown.
 */
package com.miritec.android.ui.nudges;

import com.miritec.android.R;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.family.FamilyIntents;
import com.miritec.android.utils.IntentTagger;
import com.miritec.android.utils.Analytics;
import com.miritec.utils360.NudgeCategory;

import java.util.List;
import java.util.Locale;

public class ActivateNudge extends BaseNudge {

    public ActivateNudge(Context context) {
        super(context);
    }

    @Override
    public NudgeCategory getCategory() {
        return NudgeCategory.ACTIVATION;
    }

    @Override
    protected String getName() {
        return ActivateNudge.class.getSimpleName();
    }

    @Override
    public String getDeepLinkAction() {
        return getContext().getString(R.string.deep_link_nudge_activate);
    }

    @Override
    public String getDeepLinkActionCopy() {
        return getContext().getString(R.string.pushNudgeTrack);
    }

    @Override
    public int getMaxDisplayCount() {
        // BaseNudge.isAlive requires the display count to stay below this value, so only counts 0
        // through 5 occur, one for each text variant below.
        return 6;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    protected int getColor() {
        return getContext().getResources().getColor(R.color.l360_green);
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Intent intent = FamilyIntents.createIntent(getContext(), CircleManager.getInstance(getContext()).getCircleId());
        // Tags count displays from 1, so a display count of 2 gives push-notactivated-3-open.
        IntentTagger.tag(intent, String.format(Locale.US, "push-notactivated-%d-open", 1 + getDisplayCount()));
        // The category makes this intent differ under Intent.filterEquals from other nudges'
        // intents, so request code 0 with FLAG_UPDATE_CURRENT does not replace another nudge's
        // pending intent.
        intent.addCategory(getName());

        return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected String getTitleCopy() {
        final Circle circle = CircleManager.getInstance(getContext()).getCircle();
        // A missing circle counts as zero pending invites, so no title is returned.
        final int pendingCount = circle == null ? 0 : circle.getPendingCount();
        if (pendingCount < 1)
            return null;

        Resources resources = getContext().getResources();
        // The count is passed twice, once to pick the plural form and once as the format argument.
        return resources.getQuantityString(R.plurals.num_invites_sent, pendingCount, pendingCount);
    }

    @Override
    protected String getTextCopy() {
        Context context = getContext();
        String text;

        switch (getDisplayCount()) {
        case 0:
            // On the first display only, the member at index 1 is checked. If that member is still
            // INVITED and has a first name, the text names them; otherwise it uses the same copy
            // as the second display.
            final List<FamilyMember> familyMembers = CircleManager.getInstance(getContext()).getCircle().getFamilyMembers();
            final FamilyMember invited = familyMembers.size() < 2 ? null : (FamilyMember) familyMembers.get(1);
            if (invited != null && (invited.getState() == FamilyMember.State.INVITED) && !TextUtils.isEmpty(invited.firstName))
                text = context.getString(R.string.pushNudgeInvitedYouNotActivated, invited.firstName);
            else
                text = context.getString(R.string.pushNudgeActivated1);
            break;
        case 1:
            text = context.getString(R.string.pushNudgeActivated1);
            break;
        case 2:
            text = context.getString(R.string.pushNudgeActivated2);
            break;
        case 3:
            text = context.getString(R.string.pushNudgeActivated3);
            break;
        case 4:
            text = context.getString(R.string.pushNudgeActivated4);
            break;
        // With at most six displays, only count 5 reaches this branch.
        default:
            text = context.getString(R.string.pushNudgeActivated5Plus);
            break;
        }

        return text;
    }

    @Override
    protected boolean onTrigger() {
        boolean result = super.onTrigger();
        if (result) {
            // Logged only when BaseNudge actually sent the notification, so a first send logs
            // push-notactivated-1.
            Analytics.trackEvent(String.format(Locale.US, "push-notactivated-%d", 1 + getDisplayCount()));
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
            long now = System.currentTimeMillis();
            // An invite sent at 10:00 blocks the nudge until 10:55. The same wait applies after
            // createdAt, which is in seconds and is scaled to milliseconds.
            result = circle != null && circle.getMemberCount() >= 2
                    && !circle.isActivated()
                    && me != null
                    && now >= circle.mostRecentInviteTimeMillis() + NudgeTimer.MIN_INTERVAL
                    && now >= me.createdAt * 1000L + NudgeTimer.MIN_INTERVAL;
        }

        return result;
    }

    @Override
    public boolean isAlive() {
        boolean alive = super.isAlive();
        if (alive) {
            CircleManager cm = CircleManager.getInstance(getContext());
            Circle circle = cm.getCircle();

            // A missing circle keeps the nudge alive. Only an activated circle retires it.
            alive = circle == null || !circle.isActivated();
        }

        return alive;
    }

}
