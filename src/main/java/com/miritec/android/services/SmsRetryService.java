/*
 * Tracks SMS invites that need another send attempt. Each added message gets a one-hour alarm and
 * an entry in a retry queue, and both lists are mirrored as JSON arrays in private shared
 * preferences. onCreate reloads both lists before any intent is handled. Static helpers start the
 * service with a package-prefixed action, and onHandleIntent dispatches on the action's suffix.
 * When an alarm fires, TimeOutReceiver routes the intent back in as SMS_SEND_PLATFORM, which
 * forwards the message to SmsSenderService for the platform send and drops its queue and alarm
 * entries. Both receivers are switched on while work is pending and off when tracking empties or
 * the user logs out.
 */
package com.miritec.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miritec.json.JsonParser;
import com.miritec.android.receivers.PhoneStateReceiver;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * As an IntentService it handles intents one at a time on a single worker thread, in the order
 * they were started.
 */
public class SmsRetryService extends IntentService {
    /**
     * In-memory copy of PREFS_SMS_TIMEOUT_STRINGS: one SmsRetryData per armed alarm, looked up by
     * its key field.
     */
    private List<SmsRetryData> pendingTimeouts = null;
    private AlarmManager alarmManager = null;
    /**
     * In-memory copy of PREFS_SMS_RETRY_QUEUE: the messages waiting to be retried, resent or timed
     * out.
     */
    private List<SmsTimeoutData> retryQueue;

    public SmsRetryService() {
        super("SmsRetryTimeoutService");
    }

    /**
     * Copies the four string extras into a queue entry; the caller passes the retry count after it
     * has already been incremented.
     */
    private SmsTimeoutData createTimeoutData(Intent intent, int retryCount) {
        return new SmsTimeoutData(intent.getStringExtra("com.miritec.android.services.SMS_INVITE_USER_ID"),
                intent.getStringExtra("com.miritec.android.services.SMS_ADDRESS"),
                intent.getStringExtra("com.miritec.android.services.SMS_MESSAGE"),
                intent.getStringExtra("com.miritec.android.services.SMS_TYPE"), retryCount);
    }

    /**
     * Asks the service to hand every queued message to SmsSenderService at once.
     */
    public static void retryAllQueued(Context context) {
        Intent intent = new Intent(context, SmsRetryService.class);
        intent.setAction(context.getPackageName() + ".SmsRetryService.RETRY_ALL_SMS_IN_QUEUE");
        context.startService(intent);
    }

    /**
     * Reuses the caller's intent so its address, message and retry-count extras reach the handler
     * unchanged.
     */
    public static void addRetrySms(Context context, Intent intent) {
        intent.setAction(context.getPackageName() + ".SmsRetryService.ADD_RETRY_SMS");
        intent.setClass(context, SmsRetryService.class);
        context.startService(intent);
    }

    // Hands the message to SmsSenderService for sending through the platform API and drops local tracking.
    private void sendFallback(Intent intent) {
        // The key is the address followed directly by the message. removeRetryEntry and
        // cancelTimeout only find an entry whose key is exactly this concatenation.
        String key = intent.getStringExtra("com.miritec.android.services.SMS_ADDRESS") + intent.getStringExtra(
            "com.miritec.android.services.SMS_MESSAGE");
        intent.setClass(this, SmsSenderService.class);
        // Method 2 makes SmsSenderService skip SmsManager, which it only uses for method 1, and go
        // straight to the platform API.
        intent.putExtra("com.miritec.android.services.SMS_SEND_METHOD", 2);
        startService(intent);
        // The queue entry goes first, then the alarm and its stored timeout entry.
        removeRetryEntry(key);
        cancelTimeout(key, true);
        // The receivers are turned off only when no message is queued and no alarm is pending.
        if (retryQueue.isEmpty()) {
            if (pendingTimeouts.isEmpty()) {
                setReceiversEnabled(false);
            }
        }
    }

    /**
     * Read-modify-write of the stored array. If the stored value does not parse, it is replaced by
     * an array holding only the new entry.
     */
    private void appendRetryData(SmsTimeoutData timeout) {
        SharedPreferences sharedPreferences = getPrefs();
        Editor edit = sharedPreferences.edit();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(sharedPreferences.getString("PREFS_SMS_RETRY_QUEUE", "[]"));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        jsonArray.put(timeout.toJson());
        edit.putString("PREFS_SMS_RETRY_QUEUE", jsonArray.toString());
        edit.apply();
    }

    /**
     * Follows the same pattern as appendRetryData, and also adds the entry to pendingTimeouts so
     * memory and storage stay in step.
     */
    private void saveTimeoutData(SmsRetryData timeout) {
        SharedPreferences sharedPreferences = getPrefs();
        Editor edit = sharedPreferences.edit();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(sharedPreferences.getString("PREFS_SMS_TIMEOUT_STRINGS", "[]"));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        jsonArray.put(timeout.toJson());
        edit.putString("PREFS_SMS_TIMEOUT_STRINGS", jsonArray.toString());
        edit.apply();
        this.pendingTimeouts.add(timeout);
    }

    /**
     * Removes at most the first entry with a matching key, and rewrites storage only when
     * something was removed.
     */
    private void removeTimeout(String key) {
        boolean found = false;
        Iterator<SmsRetryData> it = this.pendingTimeouts.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(key, it.next().key)) {
                found = true;
                it.remove();
                break;
            }
        }
        if (found) {
            persistTimeoutStrings();
        }
    }

    /**
     * Rebuilds the PendingIntent with the same component, request code 0 and key category used in
     * scheduleTimeout. Categories take part in intent matching and extras do not, so this targets
     * the armed alarm. Passing removeEntry false lets cancelAllTimeouts skip editing the list for
     * each entry.
     */
    private void cancelTimeout(String key, boolean removeEntry) {
        Intent intent = new Intent(this, TimeOutReceiver.class);
        intent.addCategory(key);
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (broadcast != null) {
            broadcast.cancel();
            this.alarmManager.cancel(broadcast);
            if (removeEntry) {
                removeTimeout(key);
            }
        }
    }

    /**
     * Switches PhoneStateReceiver and TimeOutReceiver together through
     * DisplayUtils.setComponentEnabled and logs the new state.
     */
    private void setReceiversEnabled(boolean enabled) {
        DisplayUtils.setComponentEnabled(getBaseContext(), PhoneStateReceiver.class, enabled);
        DisplayUtils.setComponentEnabled(getBaseContext(), TimeOutReceiver.class, enabled);
        if (!enabled) {
            Logger.info("SmsRetryTimeoutService", "receivers disabled");
        } else {
            Logger.info("SmsRetryTimeoutService", "receivers enabled");
        }
    }

    /**
     * Re-arms an alarm for each queued message. Messages whose timeout is already recorded are
     * skipped inside scheduleTimeout. The receivers are enabled only if the queue is non-empty.
     */
    private void restartRetries() {
        if (this.retryQueue.size() > 0) {
            for (SmsTimeoutData schedule : retryQueue) {
                scheduleTimeout(schedule);
            }
            setReceiversEnabled(true);
        }
    }

    public static void requestRestart(Context context) {
        Intent intent = new Intent(context, SmsRetryService.class);
        intent.setAction(context.getPackageName() + ".SmsRetryService.ACTION_RESTART_SMS_RETRY");
        context.startService(intent);
    }

    /**
     * Used by TimeOutReceiver; the alarm intent's extras are carried into sendFallback.
     */
    public static void sendPlatformMessage(Context context, Intent intent) {
        intent.setClass(context, SmsRetryService.class);
        intent.setAction(context.getPackageName() + ".SmsRetryService.SMS_SEND_PLATFORM");
        context.startService(intent);
    }

    // Sets a one-hour alarm after which the message is sent through the platform instead.
    private void scheduleTimeout(SmsTimeoutData timeoutData) {
        // The key is the entry's toString. The indexOf check relies on SmsRetryData equality so
        // that a tracked message is not armed twice.
        String key = timeoutData.toString();
        SmsRetryData timeout = new SmsRetryData(key, 2);
        if (pendingTimeouts.indexOf(timeout) == -1) {
            Intent intent = new Intent(this, TimeOutReceiver.class);
            intent.putExtra("com.miritec.android.services.SMS_INVITE_USER_ID", timeoutData.inviteUserId);
            intent.putExtra("com.miritec.android.services.SMS_ADDRESS", timeoutData.address);
            intent.putExtra("com.miritec.android.services.SMS_MESSAGE", timeoutData.message);
            intent.putExtra("com.miritec.android.services.SMS_TYPE", timeoutData.type);
            intent.putExtra("com.miritec.android.services.SMS_RETRY_COUNT", timeoutData.retryCount);
            intent.addCategory(key);
            // The key category keeps each message's PendingIntent distinct despite the shared
            // request code 0, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            saveTimeoutData(timeout);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. The alarm is due 3,600,000 ms from now.
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(1), broadcast);
            // saveTimeoutData has already added this entry, so a size of 1 means the list just
            // went from empty to one pending alarm.
            if (this.pendingTimeouts.size() == 1) {
                setReceiversEnabled(true);
            }
        }
    }

    /**
     * Matches each queued entry's toString against the key and removes at most one.
     */
    private void removeRetryEntry(String key) {
        boolean found = false;
        Iterator<SmsTimeoutData> it = retryQueue.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(key, it.next().toString())) {
                found = true;
                it.remove();
                break;
            }
        }
        if (found) {
            persistRetryQueue();
        }
    }

    /**
     * Receivers are disabled first, then the queue is emptied and the alarms are cancelled.
     * clearTimeoutStrings then writes an empty array again after cancelAllTimeouts has persisted
     * one.
     */
    private void clearOnLogout() {
        setReceiversEnabled(false);
        clearRetryQueue();
        cancelAllTimeouts();
        clearTimeoutStrings();
    }

    public static void requestLogout(Context context) {
        Intent intent = new Intent(context, SmsRetryService.class);
        intent.setAction(context.getPackageName() + ".SmsRetryService.ACTION_USER_LOGGED_OUT");
        context.startService(intent);
    }

    /**
     * The intent must carry the address and message extras, because the handler rebuilds the alarm
     * key from them.
     */
    public static void cancelPendingSingleSend(Context context, Intent intent) {
        intent.setClass(context, SmsRetryService.class);
        intent.setAction(context.getPackageName() + ".SmsRetryService.CANCEL_PENDING_SINGLE_SEND");
        context.startService(intent);
    }

    /**
     * Both stored arrays live in this one private preferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("SMS_RETRY_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the in-memory queue with the stored one. Each element is parsed by JsonParser, and
     * elements that fail are logged and skipped.
     */
    private void loadRetryQueue() {
        SharedPreferences sharedPreferences = getPrefs();
        retryQueue.clear();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(sharedPreferences.getString("PREFS_SMS_RETRY_QUEUE", "[]"));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String string = jsonArray.getString(i);
                retryQueue.add(new JsonParser().fromJson(string, SmsTimeoutData.class));
            } catch (JSONException e) {
                Logger.error("SmsRetryTimeoutService", "Failed to add SmsTimeoutData from shared preferences.");
            }
        }
    }

    /**
     * apply writes to disk asynchronously, but the in-memory list is cleared straight away.
     */
    private void clearRetryQueue() {
        Editor edit = getPrefs().edit();
        edit.putString("PREFS_SMS_RETRY_QUEUE", "[]");
        edit.apply();
        this.retryQueue.clear();
    }

    private void clearTimeoutStrings() {
        Editor edit = getPrefs().edit();
        edit.putString("PREFS_SMS_TIMEOUT_STRINGS", "[]");
        edit.apply();
        this.pendingTimeouts.clear();
    }

    /**
     * Rewrites the whole stored array from memory; used after a removal.
     */
    private void persistRetryQueue() {
        Editor edit = getPrefs().edit();
        JSONArray jsonArray = new JSONArray();
        for (SmsTimeoutData aRetryQueue : retryQueue) {
            jsonArray.put(aRetryQueue.toJson());
        }
        edit.putString("PREFS_SMS_RETRY_QUEUE", jsonArray.toString());
        edit.apply();
    }

    private void persistTimeoutStrings() {
        Editor edit = getPrefs().edit();
        JSONArray jsonArray = new JSONArray();
        for (SmsRetryData pendingTimeout : this.pendingTimeouts) {
            jsonArray.put(pendingTimeout.toJson());
        }
        edit.putString("PREFS_SMS_TIMEOUT_STRINGS", jsonArray.toString());
        edit.apply();
    }

    /**
     * Alarms are cancelled with removeEntry false, and the list is then cleared and persisted once.
     */
    private void cancelAllTimeouts() {
        // Guards against being called while the list is still unset.
        if (this.pendingTimeouts != null) {
            for (SmsRetryData pendingTimeout : this.pendingTimeouts) {
                cancelTimeout(pendingTimeout.key, false);
            }
            this.pendingTimeouts.clear();
            persistTimeoutStrings();
        }
    }

    /**
     * Each message keeps its current retry count. Alarms are not cancelled here, and only
     * PhoneStateReceiver is disabled, so pending timeouts can still fire.
     */
    private void resendAllQueued() {
        for (SmsTimeoutData smsTimeoutData : retryQueue) {
            SmsSenderService.startSendSms(getBaseContext(), smsTimeoutData.type, smsTimeoutData.inviteUserId, smsTimeoutData.address, smsTimeoutData.message, smsTimeoutData.retryCount);
        }
        clearRetryQueue();
        DisplayUtils.setComponentEnabled(getBaseContext(), PhoneStateReceiver.class, false);
    }

    /**
     * Mirrors loadRetryQueue for the timeout list.
     */
    public void loadTimeoutStrings() {
        SharedPreferences sharedPreferences = getPrefs();
        this.pendingTimeouts.clear();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(sharedPreferences.getString("PREFS_SMS_TIMEOUT_STRINGS", "[]"));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String string = jsonArray.getString(i);
                pendingTimeouts.add(new JsonParser().fromJson(string, SmsRetryData.class));
            } catch (JSONException e) {
                Logger.error("SmsRetryTimeoutService", "Failed to add SmsRetryData from shared preferences.");
            }
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lists are created and filled from storage here, so every handler sees the state
        // saved by earlier instances.
        this.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        this.pendingTimeouts = new LinkedList<>();
        this.retryQueue = new LinkedList<>();
        loadRetryQueue();
        loadTimeoutStrings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Matching on the suffix ignores the package prefix; unrecognised actions fall through
            // and do nothing.
            if (action.endsWith(".SmsRetryService.CANCEL_PENDING_SINGLE_SEND")) {
                String message = intent.getStringExtra("com.miritec.android.services.SMS_MESSAGE");
                String address = intent.getStringExtra("com.miritec.android.services.SMS_ADDRESS");
                // The key is address plus message, built the same way as in sendFallback.
                cancelTimeout(address + message, true);
                if (pendingTimeouts.isEmpty()) {
                    setReceiversEnabled(false);
                    stopSelf();
                    return;
                }
                return;
            } else if (action.endsWith(".SmsRetryService.SMS_SEND_PLATFORM")) {
                sendFallback(intent);
                return;
            } else if (action.endsWith(".SmsRetryService.ADD_RETRY_SMS")) {
                // Example: an intent without the extra gives count 1. An incoming count of 9 gives
                // 10 and is still queued, while 10 gives 11 and goes to sendFallback instead.
                int retryCount = intent.getIntExtra("com.miritec.android.services.SMS_RETRY_COUNT", 0) + 1;
                if (retryCount <= 10) {
                    SmsTimeoutData timeoutData = createTimeoutData(intent, retryCount);
                    // contains relies on SmsTimeoutData equality, so an identical message already
                    // queued is ignored.
                    if (!retryQueue.contains(timeoutData)) {
                        scheduleTimeout(timeoutData);
                        appendRetryData(timeoutData);
                        retryQueue.add(timeoutData);
                        return;
                    }
                    return;
                }
                sendFallback(intent);
                return;
            } else if (action.endsWith(".SmsRetryService.RETRY_ALL_SMS_IN_QUEUE")) {
                resendAllQueued();
                return;
            } else if (action.endsWith(".SmsRetryService.ACTION_RESTART_SMS_RETRY")) {
                restartRetries();
                return;
            } else if (action.endsWith(".SmsRetryService.ACTION_USER_LOGGED_OUT")) {
                clearOnLogout();
                return;
            } else if (action.endsWith(".SmsRetryService.CANCEL_PENDING_SENDS")) {
                cancelAllTimeouts();
                setReceiversEnabled(false);
                stopSelf();
                return;
            } else {
                return;
            }
        }
    }

    /**
     * The alarm's target. It forwards the fired intent, extras intact, back to the service.
     */
    public static class TimeOutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsRetryService.sendPlatformMessage(context, intent);
            Logger.info("SmsRetryTimeoutService", "timed out sending via platform message: " + intent.getStringExtra("com.miritec.android.services.SMS_MESSAGE"));
        }
    }
}
