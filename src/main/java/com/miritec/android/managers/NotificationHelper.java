package com.miritec.android.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts and cancels the app's status bar notifications, each under a tag and an id.
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "default";

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A sounding notification that goes away when tapped. */
	public static void showNotification(Context context, String tag, int id, PendingIntent intent, String text) {
		show(context, tag, id, intent, text, true, Notification.FLAG_AUTO_CANCEL);
	}

	/**
	 * @param alert sound, vibrate and light as the user's defaults say
	 * @param flags Notification flags to add, e.g. FLAG_AUTO_CANCEL
	 */
	public static void show(Context context, String tag, int id, PendingIntent intent, String text, boolean alert, int flags) {
		Notification notification = builder(context, intent, text, alert).build();
		notification.flags |= flags;
		manager(context).notify(tag, id, notification);
	}

	/**
	 * @param number count shown with the notification, 0 for none
	 * @param ongoing stays until cancelled; the user can't dismiss it
	 */
	public static void show(Context context, String tag, int id, PendingIntent intent, String text, int number, boolean alert, boolean ongoing) {
		manager(context).notify(tag, id, builder(context, intent, text, alert).setNumber(number).setOngoing(ongoing).build());
	}

	private static NotificationCompat.Builder builder(Context context, PendingIntent intent, String text, boolean alert) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager(context).getNotificationChannel(CHANNEL_ID) == null) {
			manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
		}
		int icon = context.getApplicationInfo().icon;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(intent);
		if (alert) builder.setDefaults(Notification.DEFAULT_ALL);
		return builder;
	}

	public static void cancel(Context context, int id) {
		manager(context).cancel(id);
	}

	public static void cancelNotification(Context context, String tag, int id) {
		manager(context).cancel(tag, id);
	}
}
