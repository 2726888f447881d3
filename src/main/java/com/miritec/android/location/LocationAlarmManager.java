package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The one alarm of the location policies. When it fires, the policies whose time has come get
 * onAlarm and the next alarm is set.
 */
public class LocationAlarmManager extends BroadcastReceiver {

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, LocationAlarmManager.class);
        intent.setAction(context.getPackageName() + ".location.POLICY_ALARM");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** @param elapsedRealtimeMs when to fire, on the SystemClock.elapsedRealtime() clock */
    public static void setAlarm(Context context, long elapsedRealtimeMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtimeMs, alarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationDispatch.scheduleNextAlarms(context.getApplicationContext());
    }
}
