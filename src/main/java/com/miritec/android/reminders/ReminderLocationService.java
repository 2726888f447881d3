/*
 * Watches the device's location against the user's location-based reminders and posts a
 * notification when the user enters or leaves one whose alert is set for that transition. Static
 * helpers start the service with one of three actions. onStartCommand wraps each intent, with its
 * start id, in a message for a handler on a HandlerThread created in onCreate, and handleIntent
 * branches on the action. A check action counts the account's active location reminders and
 * registers or drops a receiver; an update action runs checkGeoFences on the passed location;
 * logout clears Features and drops the receiver. The ids of the reminders the user was inside are
 * kept per account in SharedPreferences between updates, so a location fires only on a change.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.location.Location;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.miritec.android.data.UserManager;
import com.miritec.android.managers.NotificationHelper;
import com.miritec.android.models.gson.Features;
import com.miritec.android.models.gson.ReminderLocation;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class ReminderLocationService extends Service
{
    private static final String TAG = "ReminderLocationService";
    /**
     * Shared-preferences file that holds, under each account id as text, a JSON array of the
     * reminder ids the user was inside at the last location update.
     */
    private static final String PREFS_NAME = "com.miritec.android.reminders.ReminderLocationService";
    private static final String ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS = "ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS";
    private static final String ACTION_UPDATE_LOCATION = "ACTION_UPDATE_LOCATION";
    private static final String ACTION_USER_LOGOUT = "ACTION_USER_LOGOUT";
    /**
     * Sole entry in the string array given to DisplayUtils when the location receiver is
     * registered.
     */
    private static final String STICKY_LOCATION_POSTFIX = ".location.STICKY_LOCATION";

    /**
     * Used only in the worker thread's name, and stays null with the no-argument constructor.
     */
    private String name;

    /**
     * Set in onCreate and read in onStartCommand; volatile makes the assigned values visible to
     * any thread that reads them.
     */
    private volatile ReminderLocationHandler handler;
    private volatile Looper looper;

    /**
     * Non-null exactly while a receiver is registered; registerReceiver and unregisterReceiver
     * test it so that repeated calls do nothing.
     */
    private LocationReceiver receiver;

    public ReminderLocationService()
    {
        super();
    }

    // Name the worker thread
    public ReminderLocationService(String workerName) {
        super();
        name = workerName;
    }

    /**
     * Handles an intent delivered to the worker thread by the handler.
     */
    protected void handleIntent(Intent intent) {
        // A null intent is only logged; onStartCommand already swaps a null intent for a check
        // action before it is queued.
        if (intent != null) {
            final String action = intent.getAction();
            Logger.debug(TAG, "Action: " + action);
            if (ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS.equals(action)) {
                // Get accountId of the current userId
                String userId = UserManager.getInstance(getBaseContext()).getUserId();
                // getAccountId returns -1 if nobody is signed in (e.g. a sticky restart after logout)
                // or the account row cannot be created. checkGeoFences rejects negative ids.
                long accountId = SyncService.getAccountId(getBaseContext(), userId);

                // Check for location based Reminders and turn the location listener on/off depending on whether the user has any
                // location based reminders to Monitor.
                refreshReceiverState(accountId);

            } else if (ACTION_UPDATE_LOCATION.equals(action)) {
            	// The extra must be a Location parcelable under "location", as sendLocationUpdate
            	// puts it; without it the update is logged and ignored.
            	Location loc = intent.getParcelableExtra("location");
                if (loc != null) {
                    // Get accountId of the current userId
                    String userId = UserManager.getInstance(getBaseContext()).getUserId();
                    // Same lookup as in the check branch; a -1 result makes checkGeoFences return
                    // at once.
                    long accountId = SyncService.getAccountId(getBaseContext(), userId);

                    // Check the new location against the location based reminders
                    checkGeoFences(accountId, loc);
                } else {
                    Logger.error(TAG, "Invalid location passed");
                }
            } else if (ACTION_USER_LOGOUT.equals(action)) {
            	// Clear all features and disable location listener
            	Logger.info(TAG, "Clearing Features and stopping location listener");
                // After logout the receiver is dropped; a later check action registers it again
                // only if the account then signed in has active location reminders.
                Features.getInstance(this).clear();
            	unregisterReceiver(this);
            }
        } else {
            Logger.error(TAG, "Null intent, return.");
        }
    }

    /**
     * Queries only the _id of the account's active location reminders and uses the row count: one
     * or more registers the receiver, zero unregisters it. A null cursor leaves the current state
     * unchanged.
     */
    public void refreshReceiverState(long accountId) {
        Logger.debug(TAG, ">>> Check for location based Reminders...");

        // Must stay identical to the selection in loadReminders, so that the receiver is on
        // exactly when checkGeoFences would have reminders to test.
        final String selection = "accountId=? AND locationData IS NOT NULL AND deleted=0 AND (repeatOption>0 OR lastCompletedDateTime IS NULL)";

        // Check for already registered Reminders
        Cursor cursor = getContentResolver().query(ReminderContract.CONTENT_URI, new String[] {
            "_id"
        }, selection, new String[] {
                Long.toString(accountId)
        }, null);

        if (cursor != null) {
        	Logger.debug(TAG, "  found = " + cursor.getCount());

            // If no reminders with location info, unregister service, otherwise let's listn in.
            if (cursor.getCount() <= 0) {
            	unregisterReceiver(this);
            } else {
            	registerReceiver(this);
            }
            cursor.close();
        } else {
        	Logger.error(TAG, "null Cursor returned for query! No action taken.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("ReminderLocationService[" + name + "]");
        thread.start();

        looper = thread.getLooper();
        // The handler is bound to the worker looper, so every message sent from onStartCommand is
        // handled off the main thread, one at a time and in arrival order.
        handler = new ReminderLocationHandler(this, looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "Starting... " + startId);

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the
        // job
        if ((intent == null) || TextUtils.isEmpty(intent.getAction())) {
            // A null intent is what a START_STICKY restart delivers; replacing it with a check
            // action rebuilds the receiver state from the database.
            Logger.debug(TAG, "null intent or null action. Initializing...");
            Intent serviceIntent = new Intent(ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS);
            serviceIntent.setPackage(getPackageName());
            serviceIntent.setClass(this, ReminderLocationService.class);

            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = serviceIntent;
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread and discards any messages still queued.
        looper.quit();
        unregisterReceiver(this);
    }

    /**
     * Registers on the application context rather than the service, and only when no receiver is
     * held, so a second call keeps the first receiver.
     */
    private void registerReceiver(Context context) {
        if (receiver == null) {
            receiver = new LocationReceiver();
            DisplayUtils.registerReceiver(context.getApplicationContext(), receiver,
                    new String[] { STICKY_LOCATION_POSTFIX });
            Logger.info(TAG, "START - registered receiver");
        }
    }

    /**
     * Does nothing when no receiver is held, so onDestroy, logout and refreshReceiverState can
     * each call it in any order.
     */
    private void unregisterReceiver(Context context) {
        if (receiver != null) {
            DisplayUtils.unregisterReceiver(context.getApplicationContext(), receiver);
            receiver = null;
            Logger.info(TAG, "END - Un-registered receiver");
        }
    }
    
    /**
     * Builds a map from each active location reminder's _id, as text, to its ReminderInfo, using
     * the same selection as refreshReceiverState. Rows whose locationData does not parse to a
     * ReminderLocation are logged and skipped, and a null cursor gives an empty map, so the result
     * is never null.
     */
    private HashMap<String, ReminderInfo> loadReminders(long accountId) {
        HashMap<String, ReminderInfo> locReminders = new HashMap<String, ReminderInfo>();
        String circleId = null;
        String reminderId = null;
        String serverId = null;
        String title = null;
        String locationDataJson = null;
        ReminderLocation locData = null;
        
        final String selection = "accountId=? AND locationData IS NOT NULL AND deleted=0 AND (repeatOption>0 OR lastCompletedDateTime IS NULL)";

        // Get all reminders for the user that have location data
        String[] projection = {"_id", "serverId", "circleId", "title", "locationData"};
        Cursor cursor = getContentResolver().query(ReminderContract.CONTENT_URI, projection, selection, new String[] {Long.toString(accountId)}, null);  
        if (cursor != null) {
            Logger.info(TAG, "Cursor count #" + cursor.getCount());
            Features.getInstance(this);
            while (cursor.moveToNext()) {
                // Column indexes follow the order of the projection array above.
                reminderId         = cursor.getString(0);
                serverId           = cursor.getString(1);
                circleId           = cursor.getString(2);
                title              = cursor.getString(3);
                locationDataJson   = cursor.getString(4);
                
                Logger.info(TAG, "> CircleId: " + circleId + " reminderId: " + reminderId + " serverId: " + serverId + " title: " + title + " locationData: " + locationDataJson + "");
                
                // convert locationData Json to ReminderLocation
                locData = ApiClient.getInstance().fromJson(locationDataJson, ReminderLocation.class);
                if (locData != null) {
                    ReminderInfo info = new ReminderInfo();
                    info.reminderId = reminderId;
                    info.serverId = serverId;
                    info.circleId = circleId;
                    info.title = title;
                    info.location = locData;
                    // Keyed by the _id string, the same form that is stored in the saved inside
                    // set and compared against it.
                    locReminders.put(reminderId, info);
                } else {
                    Logger.error(TAG, "Unable to convert json representation to ReminderLocation object");
                }
            }
            cursor.close();
        } else {
            Logger.info(TAG, "Cursor is null!");
        }
        
        return locReminders;
    }
    
    /**
     * Returns the saved set of reminder ids the user was inside for this account. A missing entry
     * or unparsable JSON gives an empty set; if an element fails to read partway, the ids read
     * before it are kept.
     */
    private HashSet<String> loadReminderIdsInside(long accountId) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String reminderIdsInsideString = prefs.getString(Long.toString(accountId), null);
        Logger.debug(TAG, "Read ReminderIdsInside: " + reminderIdsInsideString);
        JSONArray reminderIds = null;
        if (reminderIdsInsideString != null) {
            try {
                reminderIds = new JSONArray(reminderIdsInsideString);
            } catch (JSONException e) {
                Logger.error(TAG, "Json error parsing reminderIdsInsideString");
            }
        }
        
        HashSet<String> reminderIdsInside = new HashSet<String>();
        if (reminderIds != null) {
            try {
                String value = "";
                for (int i = 0, length = reminderIds.length(); i < length; ++i) {
                    value = reminderIds.getString(i);
                    reminderIdsInside.add(value);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "Json error parsing reminderIdsInsideString");
            }
        }
        
        return reminderIdsInside;
    }
    
    private void saveReminderIdsInside(long accountId, HashSet<String> reminderIdsInside) {
        // Replaces the account's whole entry, e.g. the set {"5","8"} becomes the text ["5","8"],
        // in HashSet order; commit writes synchronously, so the next update reads this state.
        JSONArray reminderIds = new JSONArray(reminderIdsInside);
        String reminderIdsString = reminderIds.toString();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(Long.toString(accountId), reminderIdsString);
        editor.commit();
        Logger.info(TAG, "Wrote ReminderIdsInside: " + reminderIdsString);
    }
    
    /**
     * Finds which active reminders the current location falls inside and compares that with the
     * saved set to detect exits and entries. Example: saved {3,5}, reminders {3,5,8}, now within
     * radius of 5 and 8: 3 is an exit (notified if its alert is 2), 8 is an entry (notified if its
     * alert is 1), 5 is unchanged, and {5,8} is saved.
     */
    private void checkGeoFences(long accountId, Location currentUserLoc) {

        Logger.info(TAG, "CheckGeoFences PID: " + android.os.Process.myPid());
        
        // check accountId
        if (accountId < 0) {
            // getAccountId returns -1 when nobody is signed in or the account row cannot be
            // created.
            Logger.error(TAG, "Bad accountId, return");
            return;
        }
        
        // Pull all reminders for this account that have an associated location
        HashMap<String, ReminderInfo> locReminders = loadReminders(accountId);
        if (locReminders == null) {
            //error
            Logger.error(TAG, "Error! no reminders were found!");
            return;
        }
        
        // Returning here leaves the saved inside set unchanged.
        if (locReminders.size() == 0) {
            // No location reminders to check for anything. 
            Logger.debug(TAG, "    NO locations to check.");
            return;
        }
        
        // Previous state of reminderIdsInside
        HashSet<String> reminderIdsInside = loadReminderIdsInside(accountId);
        
        // Check if any Reminders are removed, remove them from reminderIdsInside
        for (Iterator<String> iter = reminderIdsInside.iterator(); iter.hasNext();) {
            String reminderId = iter.next();
            // After this pruning every id in the set is a key of locReminders, so the lookup in
            // the exit loop below always finds its ReminderInfo.
            if (! locReminders.containsKey(reminderId)) {
                iter.remove() ;
            }
        }
        
        // For each location identify which condition is met and add corresponding reminderId
        final HashSet<String> inReminderIds = new HashSet<String>();
        for (String reminderId : locReminders.keySet()) {
            
            // Compute distance to location
            ReminderLocation locData = locReminders.get(reminderId).location;
            // The provider name plays no part; distanceTo uses only the coordinates.
            Location loc = new Location("does-not-matter");
            loc.setLatitude(locData.getLatitude());
            loc.setLongitude(locData.getLongitude());
            // distanceTo gives meters and the radius is compared with it directly; with <=, a
            // point exactly on the boundary counts as inside.
            float metersOff = loc.distanceTo(currentUserLoc);
            
            // if within radius, add to inReminderIds
            if (metersOff <= locData.getRadius()) {
                inReminderIds.add(reminderId);
            }

        }

        // Check for changes between previous reminderIdsInside and new inReminderIds
        
        // If a reminderId existed before but is not present in the new set, then the conditionMet has been Exited
        for (Iterator<String> iter = reminderIdsInside.iterator(); iter.hasNext();) {
            String reminderId = iter.next();
            if (! inReminderIds.contains(reminderId)) {
                Logger.info(TAG, ">< Exit from: " + reminderId);
                
                // Fire the exit alert
                iter.remove();
                ReminderInfo info = locReminders.get(reminderId);
                Logger.info(TAG, "  reminder: " + info.location.toString());
                // 2: alert on exit
                if (info.location.getTransitionAlert() == 2) {
                    Analytics.track("push-reminder-location");
                	String reminderTitle = info.title;
                    String tickerText = getResources().getString(R.string.reminder_message, reminderTitle);
                    Intent intent;
                    int notificationId;
                    // A reminder with a serverId opens by serverId and circleId; a local-only one
                    // passes its local _id, parsed from the _id string, as a long.
                    if (info.serverId != null) {
                        intent = EditReminderActivity.createIntent(this, info.serverId, info.circleId);
                        // The id is 1050 plus the id string's hashCode, with int wraparound; for
                        // serverId "7" the hashCode is 55, giving 1105. One reminder's enter and
                        // exit notifications share this id and request code.
                        notificationId = 1050 + info.serverId.hashCode();
                    } else {
                        intent = new Intent(this, EditReminderActivity.class).putExtra("reminder_id", Long.parseLong(info.reminderId));
                        notificationId = 1050 + info.reminderId.hashCode();
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("push_reminder_location_open", "");
                    Intent parentIntent = ParentIntents.createParentIntent(this);
                    // Using the notification id as request code together with FLAG_CANCEL_CURRENT
                    // replaces any earlier PendingIntent for this reminder; the parent intent sits
                    // beneath the editor in the task stack.
                    PendingIntent pi = TaskStackBuilder.create(this)
                            .addNextIntent(parentIntent)
                            .addNextIntent(intent)
                            .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationHelper.showNotification(this,
                                         "com.miritec.android.reminders",
                                         notificationId,
                                         pi,
                                         tickerText);
                    
                }
            }
        }
        
        // If conditionId is in the new set but was not in the previous set, then the conditionMet has been Entered
        for (Iterator<String> iter = inReminderIds.iterator(); iter.hasNext();) {
            String reminderId = iter.next();
            // By now reminderIdsInside holds only ids that are still inside, so any id here that
            // it lacks is a new entry.
            if (! reminderIdsInside.contains(reminderId)) {
                Logger.info(TAG, "<> Enter into: " + reminderId);
                
                // Fire the enter alert and add to reminderIdsInside
                reminderIdsInside.add(reminderId);
                ReminderInfo info = locReminders.get(reminderId);
                Logger.info(TAG, "  reminder: " + info.location.toString());
                // 1: alert on enter
                if (info.location.getTransitionAlert() == 1) {
                    Analytics.track("push-reminder-location");
                	String reminderTitle = info.title;
                    String tickerText = getResources().getString(R.string.reminder_message, reminderTitle);
                    Intent intent;
                    int notificationId;
                    // Same intent and notification-id scheme as the exit branch.
                    if (info.serverId != null) {
                        intent = EditReminderActivity.createIntent(this, info.serverId, info.circleId);
                        notificationId = 1050 + info.serverId.hashCode();
                    } else {
                        intent = new Intent(this, EditReminderActivity.class).putExtra("reminder_id", Long.parseLong(info.reminderId));
                        notificationId = 1050 + info.reminderId.hashCode();
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("push_reminder_location_open", "");
                    Intent parentIntent = ParentIntents.createParentIntent(this);
                    PendingIntent pi = TaskStackBuilder.create(this)
                            .addNextIntent(parentIntent)
                            .addNextIntent(intent)
                            .getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationHelper.showNotification(this,
                                         "com.miritec.android.reminders",
                                         notificationId,
                                         pi,
                                         tickerText);
                    
                }
            }
        }
        
        // Now write out the new reminderIdsInside
        
        saveReminderIdsInside(accountId, reminderIdsInside);
        
    }

    public static void requestLocationCheck(Context context) {
        // An explicit class and package send the intent only to this service in this app.
        final Intent intent = new Intent(ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, ReminderLocationService.class);
        context.startService(intent);
    }

// This is from LocationDispatch
	public static void sendLocationUpdate(Context context, Location location) {
        // location must be non-null, because its toString is logged before the intent is built.
        Logger.info(TAG, "Got location from LocationDispatch: " + location.toString());
        final Intent serviceIntent = new Intent(context, ReminderLocationService.class);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.setAction(ReminderLocationService.ACTION_UPDATE_LOCATION);
        serviceIntent.putExtra("location", location);
        context.startService(serviceIntent);
    }

    public static void onUserLogout(Context context) {
        final Intent serviceIntent = new Intent(context, ReminderLocationService.class);
        serviceIntent.setPackage(context.getPackageName());
        serviceIntent.setAction(ReminderLocationService.ACTION_USER_LOGOUT);
        // The logout action is handled on the worker thread after any messages already queued
        // ahead of it.
        context.startService(serviceIntent);
    }
}
