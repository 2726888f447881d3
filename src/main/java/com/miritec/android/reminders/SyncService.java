/*
 * Runs reminder sync requests on a background HandlerThread and exposes a SyncAdapter binder
 * shared by every instance. onCreate creates the shared adapter once under a lock and starts the
 * worker. onStartCommand maps an action suffix to a handler message code, drops a request when one
 * of the same kind is still queued, and can delay a full sync. requestSync builds the intent
 * onStartCommand expects, getAccountId resolves or creates the account row for a user id, and
 * notifySyncComplete broadcasts a done action when the extras ask for it.
 */
package com.miritec.android.reminders;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.miritec.android.utils.Logger;

public class SyncService extends Service {

    private static final String TAG = "RemindersSyncService";

    /**
     * Guards the one-time creation of syncAdapter, which is static so that every instance of the
     * service shares one adapter.
     */
    private static final Object lock = new Object();
    static SyncAdapter syncAdapter = null;

    private Looper looper;
    private SyncHandler handler;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                // Built on the application context, so the shared adapter holds no reference to
                // this service instance.
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }

        // Background priority keeps sync work below the app's foreground threads.
        HandlerThread thread = new HandlerThread("RemindersSyncService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new SyncHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        if (looper != null) {
            looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent from a sticky restart is ignored, and nothing is queued.
        if (intent != null) {
            Logger.debug(TAG, "Action: " + intent.getAction());
            // Matching by suffix accepts the package-name prefix that requestSync adds; the action
            // must be non-null, or endsWith throws.
            if (intent.getAction().endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
                //Circle switch
                Message msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
            } else if (intent.getAction().endsWith(".CustomIntent.ACTION_SYNC_REMINDERS")) {
                //request to sync Reminders
                final Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
                final String syncReminderId = extras.getString("sync_reminder_id");
                if (syncReminderId != null) {
                    Logger.debug(TAG, "MSG_SYNC_SINGLE_REQ");
                    //work on syncing single Reminder
                    if (handler.hasMessages(2)) {
                        Logger.debug(TAG, "Ignored sync single req since one is already scheduled");
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = (extras != null) ? extras : new Bundle();
                        handler.sendMessage(msg);
                    }
                } else {
                    //work on syncing all UNSYNC reminders
                    if (handler.hasMessages(1)) {
                        Logger.debug(TAG, "Ignored sync all req since one is already scheduled");
                    } else {
                        Logger.debug(TAG, "MSG_SYNC_ALL_REQ");
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = (extras != null) ? extras : new Bundle();

                        // Optional delay before syncing
                        long delay = extras.getLong("sync_delay");
                        if (0L != delay) {
                            Logger.debug(TAG, "Got extra delay: " + delay);
                            handler.sendMessageDelayed(msg, delay);
                        } else {
                            handler.sendMessage(msg);
                        }
                    }
                }
            } else {
                Logger.error(TAG, "Unidentified action in Intent!");
            }
        }
        return START_STICKY;
    }

    /**
     * Returns the _id of the account row for userId, using the first match. If there is none, it
     * inserts a row and returns the new id. It returns -1 with no user id (nobody signed in) or if
     * the insert fails.
     */
    static public long getAccountId(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            return -1;
        }

        final ContentResolver resolver = context.getContentResolver();
        long accountId = -1;

        Cursor cursor = resolver.query(AccountUris.CONTENT_URI, new String[] {
                "_id"
        }, "userId=?", new String[] {
                userId
        }, null);

        // If several rows share the userId, only the first one the cursor returns is used.
        if (cursor != null && cursor.moveToNext()) {
            accountId = cursor.getLong(0);
        } else {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            
            Uri uri = resolver.insert(AccountUris.CONTENT_URI, values);

            if (uri == null) {
                Logger.error(TAG, "Error! Sync failed! Account creation failed for current user!");
                if (cursor != null) {
                    cursor.close();
                }
                return -1;
            }
            // parseId reads the new row id from the last segment of the returned URI.
            accountId = ContentUris.parseId(uri);
            Logger.debug(TAG, "New Account created: " + accountId + "  for userId: " + userId);
        }
        if (cursor != null) {
            cursor.close();
        }
        return accountId;
    }

    static public void requestSync(Context context, Bundle extras) {
        // A null bundle becomes a manual sync request; a bundle supplied by the caller is sent
        // unchanged, with no manual flag added.
        if (extras == null) {
            extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }
        // The package-name prefix is what onStartCommand's suffix match expects.
        Intent intent = new Intent(context.getPackageName() + ".CustomIntent.ACTION_SYNC_REMINDERS");
        Logger.debug(TAG, "requestSync: " + intent.getAction());
        intent.setClass(context, SyncService.class);
        intent.putExtras(extras);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns the shared adapter's binder; onCreate has already created it before any
        // bind.
        return syncAdapter.getSyncAdapterBinder();
    }

    final void notifySyncComplete(Bundle extras) {
        if (extras == null)
            return;
        // Only the presence of the key matters, not its value, and setPackage limits the broadcast
        // to this app.
        if (extras.containsKey("EXTRA_NOTIFY_REMINDERS_SYNC_COMPLETE")) {
            String pkg = getPackageName();
            sendBroadcast((new Intent((pkg + ".CustomIntent.ACTION_SYNC_REMINDERS_DONE")).setPackage(pkg)));
        }
    }
}
