/*
 * Keeps this device registered for push messages and dispatches incoming pushes. registerDevice
 * starts UserService when Google Play Services is unavailable, or runs RegistrationTask otherwise,
 * then schedules an inexact repeating alarm that sends a REGISTER_DEVICE broadcast back to this
 * receiver. onReceive answers that broadcast by calling registerDevice again, so registration
 * repeats roughly every fifteen minutes. Push broadcasts go to handlePush, which ignores them when
 * signed out and otherwise routes each type to a location update, a to-do sync, a places request
 * or a notification refresh.
 */
package com.miritec.android.push;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miritec.android.data.UserManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.User;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.services.UpdateService;
import com.miritec.android.services.UserService;
import com.miritec.android.utils.Logger;
import com.miritec.todos.ToDosAuthenticatorService;
import com.miritec.todos.ToDosProvider;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    public static void startRegistration(Context context) {
        registerDevice(context, false);
    }

    public static void registerDevice(Context context, boolean clearCredentials) {
        Context appContext = context.getApplicationContext();

        // With clearCredentials set, UserService starts with a null argument before the Play
        // Services check, whichever branch follows.
        if (clearCredentials)
            UserService.startService(appContext, null);

        if (!isGooglePlayAvailable(appContext)) {
            // no Google Play Services available
            UserService.startService(appContext, null);
        } else {
            new RegistrationTask(appContext).execute();
        }
        scheduleRepeatingAlarm(appContext, 900000L);    // 15 mins
    }

    public static void prepareDatabase(Context context) {
        new BackgroundTask(context.getApplicationContext()).execute();
    }

    /**
     * The same component, action and request code 0 give a matching PendingIntent, so
     * FLAG_UPDATE_CURRENT reuses it and AlarmManager replaces any earlier alarm for it instead of
     * adding another; each call moves the first trigger to interval from now.
     */
    static void scheduleRepeatingAlarm(Context context, long interval) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction(context.getPackageName() + ".push.REGISTER_DEVICE");
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device
        // when the alarm fires.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static boolean isGooglePlayAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        Logger.log("GcmBroadcastReceiver", "Action: " + i.getAction());
        // The action has the package name as its prefix, so a suffix match recognises it without
        // knowing that name.
        if (i.getAction().endsWith(".push.REGISTER_DEVICE")) {
            startRegistration(context);
        } else if (i.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handlePush(context, i);
        }
    }

    /** A push message: its type code, the member (or list) it is about and its circle, as extras. */
    private static void handlePush(Context context, Intent i) {
        if (!User.isAuthenticated(context)) {
            return; // signed out: the push is dropped
        }
        PushNotificationType type = PushNotificationType.fromString(i.getStringExtra("com.miritec.push.TYPE"));
        String circleId = i.getStringExtra("com.miritec.push.CIRCLE_ID");
        switch (type) {
            case TYPE_USER_LOCATED:
            case TYPE_USER_LOCATE_FAILED:
                // The flag is true only for TYPE_USER_LOCATE_FAILED, so one call covers both
                // outcomes.
                InstantLocationService.sendLocationPushUpdate(context, i.getStringExtra("com.miritec.push.USER_ID"),
                        type == PushNotificationType.TYPE_USER_LOCATE_FAILED);
                break;
            case TYPE_LIST_CREATED:
            case TYPE_LIST_UPDATED:
            case TYPE_LIST_DELETED:
                Account account = new Account(UserManager.getInstance(context).getUserId(), ToDosAuthenticatorService.ACCOUNT_TYPE);
                // The sync runs for an account named by the current user id, and all push extras
                // are passed on as sync extras.
                ContentResolver.requestSync(account, ToDosProvider.AUTHORITY, i.getExtras());
                break;
            case TYPE_GEOFENCE_CREATED:
                UpdateService.requestPlaces(context, circleId);
                break;
            case TYPE_UNKNOWN:
                break; // a code this app doesn't know
            // Every other type refreshes notifications for the push's circle id.
            default:
                NotificationCenterManager.getInstance(context).refreshNotifications(circleId);
        }
    }

}
