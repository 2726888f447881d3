/*
 * Nudges a user whose circle has no saved places to add one, at most three times, with wording
 * that changes on each display. Activation needs BaseNudge's spacing, a known circle and member,
 * zero places, and an account at least 55 minutes old. The nudge retires once the circle has any
 * place. Tapping it opens the place editor for the current circle.
 */
package com.miritec.android.ui.nudges;

import com.miritec.android.R;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.places.PlaceEditor;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.IntentTagger;
import com.miritec.utils360.NudgeCategory;

import java.util.Locale;

public class FirstPlaceNudge extends BaseNudge {

    public FirstPlaceNudge(Context context) {
        super(context);
    }

    @Override
    public NudgeCategory getCategory() {
        return NudgeCategory.RETENTION;
    }

    @Override
    protected String getName() {
        return FirstPlaceNudge.class.getSimpleName();
    }

    @Override
    public String getDeepLinkAction() {
        return getContext().getString(R.string.deep_link_circle_places);
    }

    @Override
    public String getDeepLinkActionCopy() {
        return getContext().getString(R.string.add_places);
    }

    @Override
    public int getMaxDisplayCount() {
        // Since BaseNudge.isAlive needs the display count below this value, only counts 0, 1 and 2
        // occur, and the default branches below serve the third display.
        return 3;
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
        Intent intent = PlaceEditor.createIntent(getContext(), CircleManager.getInstance(getContext()).getCircleId());
        // Display count 0 is tagged push-noplaces-1-open, so tags count displays from 1.
        IntentTagger.tag(intent, String.format(Locale.US, "push-noplaces-%d-open", 1 + getDisplayCount()));
        // The category keeps this intent distinct from SecondPlaceNudge's intent, which targets
        // the same editor, so their pending intents do not overwrite each other.
        intent.addCategory(getName());

        return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected String getTitleCopy() {
        Context context = getContext();
        String text;

        switch (getDisplayCount()) {
        case 0:
            text = context.getString(R.string.pushNudgeZeroPlaces1);
            break;
        case 1:
            text = context.getString(R.string.pushNudgeZeroPlaces2);
            break;
        default:
            text = context.getString(R.string.pushNudgeZeroPlaces3Plus);
            break;
        }

        return text;
    }

    @Override
    protected String getTextCopy() {
        Context context = getContext();
        String text;

        switch (getDisplayCount()) {
        case 0:
            text = context.getString(R.string.pushNudgeZeroPlaces4);
            break;
        case 1:
            text = context.getString(R.string.pushNudgeZeroPlaces5);
            break;
        default:
            text = context.getString(R.string.pushNudgeZeroPlaces6Plus);
            break;
        }

        return text;
    }

    @Override
    protected boolean onTrigger() {
        boolean result = super.onTrigger();
        if (result) {
            // Logged only after a notification was actually sent, using the same 1-based number as
            // the open tag.
            Analytics.trackEvent(String.format(Locale.US, "push-noplaces-%d", 1 + getDisplayCount()));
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

            result = circle != null && me != null
                    && circle.getPlaces().size() == 0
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

            // Alive while no circle is loaded or while it has no places. Adding the first place
            // retires the nudge even if displays remain.
            alive = circle == null || circle.getPlaces().size() < 1;
        }

        return alive;
    }

}
