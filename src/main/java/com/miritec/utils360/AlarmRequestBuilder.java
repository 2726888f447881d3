package com.miritec.utils360;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The alarm that NudgeService.scheduleAlarm sets: first after the delay, then every interval (ms),
 * only inside the hours of the day [beginHour, endHour).
 */
public class AlarmRequestBuilder {
    private final Context context;
    int delay;
    int interval;
    int beginHour = 0;
    int endHour = 24;

    public AlarmRequestBuilder(Context context) {
        this.context = context;
    }

    public AlarmRequestBuilder setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public AlarmRequestBuilder setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public AlarmRequestBuilder setWindow(int beginHour, int endHour) {
        this.beginHour = beginHour;
        this.endHour = endHour;
        return this;
    }

    /**
     * now + delay, or, when that falls outside the window, the next start of the window.
     */
    long getTriggerTime(long now) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(now + delay);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        if (hour < beginHour || hour >= endHour) {
            if (hour >= endHour) {
                time.add(Calendar.DAY_OF_YEAR, 1);
            }
            time.set(Calendar.HOUR_OF_DAY, beginHour);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
        }
        return time.getTimeInMillis();
    }

    /**
     * The service start the alarm sends; it carries the window.
     */
    Intent build() {
        return new Intent(context, NudgeService.class)
                .putExtra(NudgeService.EXTRA_BEGIN_HOUR, beginHour)
                .putExtra(NudgeService.EXTRA_END_HOUR, endHour);
    }
}
