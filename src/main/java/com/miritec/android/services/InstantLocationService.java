package com.miritec.android.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.managers.NotificationHelper;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.notification_center.NotificationCenterActivity;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Service that is spun for getting location one of member in circle.
 */
public class InstantLocationService extends NamedIntentService {

  // Maximum number of milliseconds to continue polling loop
  private final static int POLLING_MAX_MILLIS = 1000 * 120; //2 min

  /**
   * Until this many milliseconds have passed since polling started, the loop polls again without
   * waiting. After that it waits between polls.
   */
  private final static int POLLING_INTERVAL = 1000 * 10; //10 sec

  // Maximum number of milliseconds to wait between polls
  private final static int POLLING_MAX_WAIT_LOOPS = 10 * 1000;

  // Increment the wait between loops by this number of millis
  private final static int POLLING_LOOP_WAIT_DELTA = 500;

  private static final String NOTIFICATION_GROUP_KEY = "com.miritec.ui.locatedprefix";

  // notification ids
  private static final int LOCATING_NOTIFICATION_ID = 90901;
  private static final int LOCATED_NOTIFICATION_ID = 90902;

  /**
   * Checked only while the server reports a pending or unrecognised status. With 120000 ms, a
   * pending reply at 121 s ends polling as a failure.
   */
  private int locateTimeoutMillis = POLLING_MAX_MILLIS;

  /**
   * Outcome of the most recent poll. It is reset at the start of each poll.
   */
  private boolean locateFailed;

  // intent extras
  private static final String EXTRA_GET_LOCATION = "com.miritec.android.services.EXTRA_GET_LOCATION";
  private static final String EXTRA_MEMBER_ID = "com.miritec.android.services.EXTRA_MEMBER_ID";
  private static final String EXTRA_CIRCLE_ID = "com.miritec.android.services.EXTRA_CIRCLE_ID";
  private static final String EXTRA_LOCATING_FAILED = "com.miritec.android.services.EXTRA_LOCATING_FAILED";

  // List of user ids that we are currently locating for us to block duplicate requests
  static volatile List<String> locatingUserIds = new ArrayList<>(3);

  // post events to main thread queue for ui access
  final Handler handler;
  /**
   * The polling loop waits on this lock and onStartCommand notifies it, so a push update can end a
   * wait early.
   */
  private final Object pollLock;
  /**
   * Written from onStartCommand and read by the polling loop, so each access goes through the
   * synchronized list.
   */
  private final List<String> failedUserIds;
  /**
   * Holds (first name, user id) pairs. The first name is "" when the member has none.
   */
  private final List<Pair<String, String>> pendingNotifications;


  public InstantLocationService() {
    super("instant_location_service");
    // The no-argument Handler binds to the looper of the constructing thread, so posted runnables
    // run there rather than on the polling thread.
    handler = new Handler();
    pollLock = new Object();
    failedUserIds = Collections.synchronizedList(new ArrayList<String>(1));
    pendingNotifications = new ArrayList<>(2);
  }


  /**
   * Kicks off getting location for specific user.
   */
  public static void requestLocation(Context context, String userId, String circleId) {
    // Does nothing for a null context or an empty user id. A null circle id is allowed, because
    // onHandleIntent looks one up.
    if (context == null || TextUtils.isEmpty(userId)) {
      return;
    }

    Logger.debug("InstantLocationService", "getLocation - get location request:" + userId);
    Intent intent = new Intent(context, InstantLocationService.class);
    intent.putExtra(EXTRA_GET_LOCATION, true);
    intent.putExtra(EXTRA_MEMBER_ID, userId);
    intent.putExtra(EXTRA_CIRCLE_ID, circleId);
    context.startService(intent);
  }

  /**
   * Carries no EXTRA_GET_LOCATION, so this intent never starts polling. onStartCommand handles it.
   */
  public static void sendLocationPushUpdate(Context context, String userId, boolean locatingFailed) {
    if (context == null || TextUtils.isEmpty(userId)) {
      return;
    }

    Logger.debug("InstantLocationService", "location push update - locating:" + userId + " locatingFailed:" + locatingFailed);
    Intent intent = new Intent(context, InstantLocationService.class);
    intent.putExtra(EXTRA_MEMBER_ID, userId);
    intent.putExtra(EXTRA_LOCATING_FAILED, locatingFailed);
    context.startService(intent);
  }

  /**
   * Runs on the service's worker thread. Every path ends by posting a LocationResultRunnable, so a
   * result is always reported.
   */
  private void pollLocation(final String userId, final String circleId) {
    DisplayUtils.check();

    TextUtils.isEmpty(userId);
    TextUtils.isEmpty(circleId);

    if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(circleId)) {
      // broadcast failure
      handler.post(new LocationResultRunnable(this, userId, circleId, null, false));
      return;
    }

    final long startTime = System.currentTimeMillis();
    Logger.debug("InstantLocationService", "handleGetLocationIntent - locating:" + userId);

    String groupId = null;

    // Request a location request id from the server
    final String requestId = requestLocationId(userId, circleId);

    if (!TextUtils.isEmpty(requestId)) {
      final String requestUrlPath = String.format("https://api.locator.example/v3/circles/members/request/%s", requestId);

      // Poll for location until the timeout is hit
      int waitBetweenLoops = POLLING_LOOP_WAIT_DELTA;
      // Reset so that a failure from an earlier poll does not end this one at once.
      locateFailed = false;

      while (true) {
        try {
          // Keep polling until timeout is hit, or location retrieved
          final ApiResponse reply = ApiClient.get(this, requestUrlPath);

          // A failed request, an error status or a reply without "status" ends polling as a
          // failure, with no retry.
          if (reply == null || !HttpStatusUtils.isSuccess(reply.status)
              || reply.json == null || !reply.json.has("status")) {
            locateFailed = true;
            break;
          }

          final String status = reply.json.getString("status");
          // Keeps the groupId from the latest reply that has one, so it survives later replies
          // without it.
          if (reply.json.has("groupId")) {
            groupId = reply.json.getString("groupId");
          }

          if ("A".equalsIgnoreCase(status)) { // ok
            Logger.debug("InstantLocationService", "PollingLoop - LOCATION_STATUS_OK");

            break; // Found location!! Yay!

          } else if ("E".equalsIgnoreCase(status)) { // error
            Logger.debug("InstantLocationService", "PollingLoop - LOCATION_STATUS_ERROR");
            locateFailed = true;
            break;
          } else { // pending or any other status
            Logger.debug("InstantLocationService", "PollingLoop - LOCATION_STATUS_PENDING - time = " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");

            // Only sets the flag. The loop exits at the failure check at the bottom.
            if ((System.currentTimeMillis() - startTime) > locateTimeoutMillis) {
              locateFailed = true; // time out
            }
            // Waits grow by 500 ms each loop until they reach 10000 ms: 500, 1000, ... 10000, then
            // stay at 10000.
            if (System.currentTimeMillis() - startTime > POLLING_INTERVAL) {
              // Wait for the given number of milliseconds
              // Wait on sync var to allow for push notifications to notify active polls
              synchronized (pollLock) {
                try {
                  // May return early when onStartCommand calls notifyAll. An interrupt is ignored
                  // and polling goes on.
                  pollLock.wait(waitBetweenLoops);
                } catch (final InterruptedException e) {
                  // no-op
                }
              }

              // Extend wait for next loop, up to the max wait loop
              if (waitBetweenLoops < POLLING_MAX_WAIT_LOOPS) {
                waitBetweenLoops += POLLING_LOOP_WAIT_DELTA;
              }
            }

            // check if we've received push notification asking us to fail
            synchronized (failedUserIds) {
              // Removing the id consumes the push, so a later request for the same user is not
              // failed by it. The match is exact.
              if (failedUserIds.remove(userId)) {
                Logger.debug("InstantLocationService", "Found member but could not retrieve its location");

                locateFailed = true;
              }
            }
          }
          // any other status: poll again
        } catch (IOException e) {
          Logger.error("InstantLocationService", "PollingLoop - IOException");
          locateFailed = true;

          // The running notification is cancelled on an I/O error, and the loop then exits on the
          // failure flag.
          NotificationHelper.cancel(this, LOCATING_NOTIFICATION_ID);
        } catch (JSONException e) {
          Logger.error("InstantLocationService", "PollingLoop - JSONException");
          locateFailed = true;

          NotificationHelper.cancel(this, LOCATING_NOTIFICATION_ID);
        }

        if (locateFailed) {
          break;
        }
      }
    } else {
      handler.post(new LocationResultRunnable(this, userId, circleId, null, false));
      return;
    }

    // Reached only after a request id was obtained, whether the located result succeeded or
    // failed.
    UpdateService.updateCircles(this);

    // Report the result on the main thread
    handler.post(new LocationResultRunnable(this, userId, circleId, groupId, !locateFailed));

    Logger.debug("InstantLocationService", "handleGetLocationIntent - finished - locating:" + userId);
  }

  /**
   * Shows the located result notification.
   */
  final void showLocatedNotification(final String userId, final String circleId,
                                     final boolean locateFailed, final String groupId) {
    // Returns without any notification when the circle id is empty or no member is found.
    if (TextUtils.isEmpty(circleId)) {
      return;
    }

    final CircleManager circleManager = CircleManager.getInstance(this);
    final FamilyMember member  = circleManager.getFamilyMember(userId);
    if (member == null) {
      return;
    }

    final NotificationCenterManager manager = NotificationCenterManager.getInstance(this);
    manager.refresh(userId);

    // FLAG_CANCEL_CURRENT drops any earlier pending intent, so the user id and group id of this
    // intent are the ones delivered.
    final Intent intent = NotificationCenterActivity.createIntent(this, userId, groupId);
    final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
    final PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);

    final String title;
    if (locateFailed) {
     // Both the failure and the success titles take the member's first name.
     title = getString(R.string.instant_location_failed, member.firstName);
    } else {
     title = getString(R.string.instant_location_located, member.firstName);
    }

    // The tag includes the circle id, so results within one circle replace each other under the
    // same id.
    NotificationHelper.show(this,
        NOTIFICATION_GROUP_KEY + "_" + circleId,
        LOCATED_NOTIFICATION_ID, pending,
        title,
        false,
        16);
  }
  /**
   * Broadcasts message to packagename.instantlocationservice.updated with given user id and did succeed flags.
   *
   * @param userId    user id
   * @param didSuceed did update succeed
   */
  void broadcastLocationUpdate(final String userId, final boolean didSuceed) {
    // Nothing is sent for an empty user id. The action is prefixed with the package name, but the
    // extra keys are not.
    if (!TextUtils.isEmpty(userId)) {
      final Intent updatedIntent = new Intent(getPackageName() + ".instantlocationservice.updated");
      updatedIntent.putExtra(".instantlocationservice.updated.userId", userId);
      updatedIntent.putExtra(".instantlocationservice.updated.didsucceed", didSuceed);
      sendBroadcast(updatedIntent);
    }
  }

  /**
   * Matches ignoring case. A null or empty id always gives false.
   */
  public static boolean isLocating(String userId) {
    DisplayUtils.check();
    TextUtils.isEmpty(userId);
    if (!TextUtils.isEmpty(userId)) {
      for (String aUserId : locatingUserIds) {
        if (aUserId.equalsIgnoreCase(userId)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets a location id for getting locations.
   *
   * @param userId user id
   * @return request id
   */
  private String requestLocationId(final String userId, String circleId) {
    // Returns null on a non-success status, an empty or missing requestId, or an I/O or JSON
    // error.
    String requestId = null;
    final String requestUrlPath = String.format("https://api.locator.example/v3/circles/%s/members/%s/request", circleId, userId);
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put("type", "location");

    try {
      final ApiResponse response = ApiClient.post(getApplicationContext(), requestUrlPath, params);
      if (HttpStatusUtils.isSuccess(response.status)) {
        // optString gives "" when the key is absent, and that is treated like a missing id.
        requestId = response.json == null ? null : response.json.optString("requestId");

        if (TextUtils.isEmpty(requestId)) {
          Logger.debug("InstantLocationService", "handleGetLocationIntent - requestId is empty");
          return null;
        }
      } else {
        Logger.debug("InstantLocationService", "handleGetLocationIntent - response not ok:" + response.status.name());
      }
    } catch (IOException e) {
      Logger.error("InstantLocationService", "handleGetLocationIntent - IOException" + userId);
    } catch (JSONException e) {
      Logger.error("InstantLocationService", "handleGetLocationIntent - JSONException" + userId);
    }

    return requestId;
  }

  /**
   * Removes every entry that matches ignoring case, not just the first.
   */
  static void removeLocating(String userId) {
    DisplayUtils.check();
    TextUtils.isEmpty(userId);
    if (!TextUtils.isEmpty(userId)) {
      Iterator<String> iter = locatingUserIds.iterator();
      while (iter.hasNext()) {
        String uId = iter.next();
        if (uId.equalsIgnoreCase(userId)) {
          iter.remove();
        }
      }
    }
  }

  /**
   * Cancels the running notification when nothing is pending.
   */
  private void updateNotification() {
    DisplayUtils.check();

    // Now show/update the running service notification
    final int pendingCount = pendingNotifications.size();

    if (pendingCount != 0) {
      String message;

      // With one pending member the message names them. Otherwise it shows the count, for example
      // 3 members.
      if (pendingCount == 1) {
        message = getString(R.string.instant_location_locating_one,
            pendingNotifications.get(0).first);
      } else {
        message = getString(R.string.instant_location_locating_many,
            pendingCount);
      }

      // Show notification
      NotificationHelper.show(this, null, LOCATING_NOTIFICATION_ID,
          PendingIntent.getActivity(this, 0, MainMapActivity.createIntent(this),
              PendingIntent.FLAG_UPDATE_CURRENT), message,
          0, false, true);

    } else {
      // remove notification
      NotificationHelper.cancel(this, LOCATING_NOTIFICATION_ID);
    }
  }


  /**
   * Does nothing for an empty id or an unknown member, and the notification is then left
   * unchanged.
   */
  private void addPendingNotification(String userId) {
    Logger.debug("InstantLocationService", "Adding this member to notifications, memberId = " + userId);
    DisplayUtils.check();
    TextUtils.isEmpty(userId);

    if (!TextUtils.isEmpty(userId)) {
      final FamilyMember fm = CircleManager.getInstance(this).getFamilyMember(userId);
      if (fm == null) {
        return;
      }

      pendingNotifications.add(new Pair<>(TextUtils.isEmpty(fm.getFirstName()) ? "" : fm.getFirstName(), userId));
      updateNotification();
    }
  }

  /**
   * Removes only the first pair for this id, matched exactly, then refreshes the notification.
   */
  final void removePendingNotification(String userId) {
    Logger.debug("InstantLocationService", "Removing member from notifications, memberId = " + userId);
    DisplayUtils.check();
    TextUtils.isEmpty(userId);

    if (!TextUtils.isEmpty(userId)) {

      Iterator<Pair<String, String>> iter = pendingNotifications.iterator();
      while (iter.hasNext()) {
        Pair<String, String> item = iter.next();
        if (item.second.equals(userId)) {
          iter.remove();
          break;
        }
      }

      updateNotification();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Logger.debug("InstantLocationService", "onDestroy");
  }


  /**
   * Only intents with EXTRA_GET_LOCATION poll, and one with no circle id is reported as a failure.
   * Without a circle id, the first circle containing the user is used.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      // fetch the userId from the intent
      final String userId = intent.getStringExtra(EXTRA_MEMBER_ID);
      if (!TextUtils.isEmpty(userId)) {
        String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);

        if (TextUtils.isEmpty(circleId)) {
          // See if we can find the circleId based on the userId provided
          Iterable<Circle> circles = CircleManager.getInstance(this).getCircles();
          if (circles != null)
          for (Circle c : circles) {
            if (c.hasFamilyMember(userId)) {
              circleId = c.getId();
              break;
            }
          }
        }

        if (intent.hasExtra(EXTRA_GET_LOCATION)) {
          pollLocation(userId, circleId);
        }
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued. It decides whether the worker ever sees
   * the intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String userId = intent.getStringExtra(EXTRA_MEMBER_ID);
    int result;

    // Intents with an empty id, or a second locate request for a user already in locatingUserIds,
    // are dropped. A push update for that user goes on to wake the running poll.
    if (TextUtils.isEmpty(userId) || (isLocating(userId) && !intent.hasExtra(EXTRA_LOCATING_FAILED))) {
      // duplicate request - ignore
      Logger.debug("InstantLocationService", "onStartCommand - duplicate userId:" + userId);
      // A null intent still goes through the queue, so this start id is still counted when the
      // service stops itself, and onHandleIntent ignores it.
      result = super.onStartCommand(null, flags, startId);
    } else if (intent.hasExtra(EXTRA_LOCATING_FAILED)) {
      // push for a particular member
      if (intent.getBooleanExtra(EXTRA_LOCATING_FAILED, false)) {
        // add to failed set. The polling loop will notice that it is there and stop polling
        failedUserIds.add(userId);
        Logger.debug("InstantLocationService", "onStartCommand - Locating push - failed to locate - userid:" + userId);
      } else {
        // success. We'll get 'em next time
        Logger.debug("InstantLocationService", "onStartCommand - Locating push - succeeded in locating - userid:" + userId);
      }

      // Notify polling loops to recheck for potential failures (push notification)
      synchronized (pollLock) {
        // Wakes waiting poll loops so they check failedUserIds before their wait runs out.
        pollLock.notifyAll();
      }

      result = super.onStartCommand(null, flags, startId);
    } else {
      // drop a failure push left over from an earlier request
      failedUserIds.removeAll(Collections.singleton(userId));

      // add member to active list
      locatingUserIds.add(userId);

      // add to pending notification list and update the view
      addPendingNotification(userId);

      result = super.onStartCommand(intent, flags, startId);
    }

    return result;
  }
}
