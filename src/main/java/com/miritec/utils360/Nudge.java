package com.miritec.utils360;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * A local notification that nudges the user towards a next step. NudgeService asks each nudge
 * whether it is alive (may still be shown) and active (applies now) and triggers the one it picks:
 * onTrigger runs and, when it agrees, the nudge is posted in the status bar (tag = its name) and
 * its display count goes up.
 */
public abstract class Nudge {
    private static final String PREFS = "com.miritec.utils360.Nudge";
    private static final String CHANNEL_ID = "nudges";
    private final Context context;

    public Nudge(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * How often this nudge was posted so far.
     */
    public int getDisplayCount() {
        return prefs().getInt(getName(), 0);
    }

    public boolean trigger() {
        if (!onTrigger()) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(getSmallIcon())
                .setLargeIcon(getLargeIcon())
                .setColor(getColor())
                .setContentTitle(getTitleCopy())
                .setContentText(getTextCopy())
                .setContentIntent(getPendingIntent())
                .setAutoCancel(true);
        manager.notify(getName(), 0, builder.build());
        prefs().edit().putInt(getName(), getDisplayCount() + 1).apply();
        return true;
    }

    protected abstract int getSmallIcon();

    protected abstract Bitmap getLargeIcon();

    /**
     * Runs just before the nudge is posted; false posts nothing.
     */
    protected abstract boolean onTrigger();

    public abstract boolean isActive(long time);

    public abstract boolean isAlive();

    public abstract NudgeCategory getCategory();

    protected abstract String getName();

    /**
     * Among nudges of one category, 0 goes first.
     */
    public abstract int getPriority();

    protected abstract int getColor();

    protected abstract PendingIntent getPendingIntent();

    protected abstract String getTitleCopy();

    protected abstract String getTextCopy();
}
