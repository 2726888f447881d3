/*
 * Reschedules the repeating nudge alarm through NudgeService when the app is updated, the device
 * boots, or the app state becomes initialized or unauthenticated. The first delay either waits out
 * a day since the last nudge or aligns to a whole hour of account age. The alarm then repeats
 * daily within begin and end hours read from Swrve config.
 */
package com.miritec.android.ui.nudges;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.state.StateChangeMatcher;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveKeys;
import com.miritec.utils360.AlarmRequestBuilder;
import com.miritec.utils360.NudgeService;

/**
 * Receives package replacement, boot and {@link StateChangeMatcher} broadcasts, then sets
 * the {@link com.miritec.utils360.NudgeService} timer accordingly. This
 * also has some configuration data needed by nudges.
 */
public class NudgeTimer extends BroadcastReceiver {

    private static final long PRIVATE_INTERVAL = AlarmManager.INTERVAL_DAY;
    private static final long PRIVATE_FIRST_INTERVAL = AlarmManager.INTERVAL_HOUR;
    private static final long PRIVATE_MIN_INTERVAL = AlarmManager.INTERVAL_HOUR;

    /**
     * 55 minutes (3,300,000 ms), which nudges use as the minimum gap between nudges and the
     * minimum wait after account creation or an invite.
     */
    public static final long MIN_INTERVAL = 55 * 60 * 1000L;
    public static final int DEFAULT_BEGIN_HOUR = 8;
    public static final int DEFAULT_END_HOUR = 22;

    private void setAlarm(Context context) {
        long interval = PRIVATE_FIRST_INTERVAL;

        long last = NudgeService.getLastNudgeTime(context);
        if (last != -1) {
            // The delay is what remains of a day since the last nudge, clamped at zero. A nudge
            // sent 20 hours ago gives 4 hours; one sent 30 hours ago gives 0.
            interval = Math.max(0, last + PRIVATE_INTERVAL - System.currentTimeMillis());
        } else {
            CircleManager cm = CircleManager.getInstance(context);
            FamilyMember me = cm.getMe();
            if (me != null)
                interval -= (System.currentTimeMillis() - me.createdAt * 1000L) % PRIVATE_MIN_INTERVAL;
        }

        int startHour = SwrveConfig.getInt(SwrveKeys.NudgesBeginHour);
        int endHour = SwrveConfig.getInt(SwrveKeys.NudgesEndHour);

        AlarmRequestBuilder builder = new AlarmRequestBuilder(context)
                .setDelay((int) interval)
                .setInterval((int) PRIVATE_INTERVAL)
                .setWindow(startHour, endHour);
        NudgeService.scheduleAlarm(context, builder);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an empty action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    || action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || StateChangeMatcher.matches(context, intent, StateChangeMatcher.INITIALIZED)
                    || StateChangeMatcher.matches(context, intent, StateChangeMatcher.UNAUTHENTICATED)) {
                setAlarm(context);
            }
        }
    }

}
