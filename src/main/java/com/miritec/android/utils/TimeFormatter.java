package com.miritec.android.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats times and dates for display, in the device's locale and 12/24 hour setting.
 */
public class TimeFormatter {

    private static final long RECENT_MS = DateUtils.DAY_IN_MILLIS;

    public static String formatTime(long time) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(time));
    }

    public static String formatTime(Context context, long time) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    public static String formatTime(Context context, Calendar calendar) {
        return formatTime(context, calendar.getTimeInMillis());
    }

    public static String formatDate(Context context, Calendar calendar) {
        return DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    public static String formatDateTime(long time) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT).format(new Date(time));
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago".
     */
    public static String formatElapsed(Context context, long time) {
        return formatTimestamp(context, time);
    }

    public static String formatTimestamp(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The time for a recent update, else its date and time.
     */
    public static String formatLastUpdate(long time) {
        return isRecent(time) ? formatTime(time) : formatDateTime(time);
    }

    /**
     * Milliseconds since the given time.
     */
    public static long getElapsedTime(long time) {
        return System.currentTimeMillis() - time;
    }

    /**
     * Whether the time lies within the last day.
     */
    public static boolean isRecent(long time) {
        return getElapsedTime(time) < RECENT_MS;
    }

    /**
     * The next full hour after the given time.
     */
    public static long getDefaultStartTime(long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        return calendar.getTimeInMillis();
    }
}
