/*
 * Nudges a user whose circle has exactly one saved place to add a second, showing once with a
 * fixed title and text. It is active under BaseNudge's spacing once the account is 55 minutes old,
 * and it retires when the circle has two or more places. Tapping it opens the place editor for the
 * current circle.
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

public class SecondPlaceNudge extends BaseNudge {

    public SecondPlaceNudge(Context context) {
        super(context);
    }

    @Override
    public NudgeCategory getCategory() {
        return NudgeCategory.RETENTION;
    }

    @Override
    protected String getName() {
        return SecondPlaceNudge.class.getSimpleName();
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
        // After one display the count reaches 1 and BaseNudge.isAlive fails, so the fixed copy
        // below needs no per-count variants.
        return 1;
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
        Intent intent = PlaceEditor.createIntent(getContext(), CircleManager.getInstance(getContext()).getCircleId());
        // For the first display (count 0), the tag is push-oneplace-1-open.
        IntentTagger.tag(intent, String.format(Locale.US, "push-oneplace-%d-open", 1 + getDisplayCount()));
        // The category keeps this intent distinct from FirstPlaceNudge's intent for the same
        // editor, so neither pending intent replaces the other.
        intent.addCategory(getName());

        return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected String getTitleCopy() {
        return getContext().getString(R.string.pushNudgeTwoPlaces1);
    }

    @Override
    protected String getTextCopy() {
        return getContext().getString(R.string.pushNudgeTwoPlaces2);
    }

    @Override
    protected boolean onTrigger() {
        boolean result = super.onTrigger();
        if (result) {
            // Logged only when a notification was actually sent.
            Analytics.trackEvent(String.format(Locale.US, "push-oneplace-%d", 1 + getDisplayCount()));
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

            // Requires exactly one place, since the zero-place case belongs to FirstPlaceNudge's
            // check.
            result = circle != null && me != null
                    && circle.getPlaces().size() == 1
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

            // No circle, or fewer than two places, keeps the nudge alive, so a second place
            // retires it.
            alive = circle == null || circle.getPlaces().size() < 2;
        }

        return alive;
    }

}
