/*
 * Picks and posts local nudges on a repeating alarm. scheduleAlarm sets the alarm from an
 * AlarmRequestBuilder, whose intent carries the allowed hours. Each delivery runs onHandleIntent
 * on the IntentService worker thread, which checks the hour and loads and sorts the nudges through
 * getNudges. For each nudge shown, it records the time and a running count in its own preferences,
 * and getLastNudgeTime and getNudgeCount read them back.
 */
package com.miritec.utils360;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Posts at most one nudge each time its alarm goes off inside the allowed hours. The nudges are
 * the classes named, comma-separated, in this service's manifest meta-data "nudges", each with a
 * (Context) constructor. Of those alive and active now, the first by category, then by priority,
 * whose trigger agrees is shown.
 */
public class NudgeService extends IntentService {
    private static final String TAG = "NudgeService";
    private static final String PREFS = "com.miritec.utils360.NudgeService";
    static final String EXTRA_BEGIN_HOUR = "beginHour";
    static final String EXTRA_END_HOUR = "endHour";

    public NudgeService() {
        super(TAG);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * When the last nudge was shown (ms), -1 for never.
     */
    public static long getLastNudgeTime(Context context) {
        return prefs(context).getLong("last", -1);
    }

    public static int getNudgeCount(Context context) {
        return prefs(context).getInt("count", 0);
    }

    /**
     * Replaces the alarm set before.
     */
    public static void scheduleAlarm(Context context, AlarmRequestBuilder builder) {
        // Request code 0 and an intent that always names this service match the pending intent of
        // any earlier call. FLAG_UPDATE_CURRENT therefore swaps in the new window extras, and
        // setRepeating replaces that alarm.
        PendingIntent intent = PendingIntent.getService(context, 0, builder.build(), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                builder.getTriggerTime(System.currentTimeMillis()), builder.interval, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long now = System.currentTimeMillis();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(now);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        // A repeating alarm also fires outside the window, and such deliveries do nothing here.
        // When the extras are missing, the defaults of 0 and 24 let every hour pass.
        if (intent == null || hour < intent.getIntExtra(EXTRA_BEGIN_HOUR, 0) || hour >= intent.getIntExtra(EXTRA_END_HOUR, 24)) {
            return;
        }
        for (Nudge nudge : getNudges()) {
            // The checks run in this order and stop at the first false, so trigger, which may
            // post, runs only for a nudge that is alive and active. When trigger returns false,
            // the loop moves on to the next nudge.
            if (nudge.isAlive() && nudge.isActive(now) && nudge.trigger()) {
                prefs(this).edit().putLong("last", now).putInt("count", getNudgeCount(this) + 1).apply();
                return;
            }
        }
    }

    private List<Nudge> getNudges() {
        List<Nudge> nudges = new ArrayList<Nudge>();
        String names = "";
        try {
            names = getPackageManager().getServiceInfo(new ComponentName(this, NudgeService.class),
                    PackageManager.GET_META_DATA).metaData.getString("nudges", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Not in the manifest: " + e);
        }
        // An empty "nudges" value splits into one empty name, which fails to load and is logged,
        // leaving no nudges.
        for (String name : names.split(",")) {
            try {
                nudges.add((Nudge) Class.forName(name.trim()).getConstructor(Context.class).newInstance(this));
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "No nudge " + name + ": " + e);
            }
        }
        Collections.sort(nudges, new Comparator<Nudge>() {
            @Override
            public int compare(Nudge a, Nudge b) {
                int byCategory = a.getCategory().compareTo(b.getCategory());
                // Categories compare by enum order, so ACTIVATION comes first. Within one
                // category, priorities 0 and 2 give 0 - 2 < 0, which puts the 0 first.
                // Collections.sort is stable, so ties keep their manifest order.
                return byCategory != 0 ? byCategory : a.getPriority() - b.getPriority();
            }
        });
        return nudges;
    }
}
