/*
 * Runs a started and bound Android service that fetches all circles, a single circle or a circle's
 * places over HTTP through a Volley queue, merges the results into the circle store and announces
 * changes with broadcasts limited to this package. Static helpers build intents, and
 * onStartCommand matches each one by the suffix of its action. Every start id is queued and then
 * released through taskDone, either at once or from the response or error callback of the request
 * it started. Callers may attach a ResultReceiver, which waits in a list for its kind of fetch
 * until one succeeds; failed fetches schedule alarm-driven retries with a doubling delay. Binding
 * marks the service as in use, triggers a full circles fetch on the first bind and keeps the
 * service from stopping.
 */
package com.miritec.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Places;
import com.miritec.android.models.gson.User;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.receivers.AppStatusReceiver;
import com.miritec.android.services.requestservice.GsonRequest;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateService extends Service
{
	private static final String TAG = "UpdateService";
	private static final int MS_PER_S = 1000;
	private static final int FIRST_RETRY_DELAY_MS = MS_PER_S;
	
	/**
	 * Static, so the backoff carries over between service instances in the same process. It starts
	 * at one second, doubles after each retry that is not reset, and returns to one second when
	 * notifyReceivers sees a success.
	 */
	private static int retryDelayMs = FIRST_RETRY_DELAY_MS;
	
	private HandlerThread volleyThread;
	private RequestQueue requestQueue;
	private UserManager userStore;
    CircleManager circleStore;
	private NotificationCenterManager unreadManager;
	private AlarmManager alarmManager;
	/**
	 * True from a bind or rebind until onUnbind. While it is set, taskDone does not stop the
	 * service and scheduleRetry keeps scheduling even with no receivers waiting.
	 */
	private boolean bound = false;
	
	/**
	 * Receivers waiting for an all-circles fetch. This list and the two below are cleared only
	 * after a success, so failed attempts send code 2 but keep the receivers for the retry.
	 */
	ArrayList<ResultReceiver> allCirclesReceivers = new ArrayList<ResultReceiver>();
	ArrayList<ResultReceiver> activeCircleReceivers = new ArrayList<ResultReceiver>();
	ArrayList<ResultReceiver> placesReceivers = new ArrayList<ResultReceiver>();
	
	/**
	 * Start ids in arrival order. onStartCommand appends one per command and taskDone removes the
	 * oldest, so each command must lead to exactly one taskDone call.
	 */
	private final ArrayList<Integer> pendingStartIds = new ArrayList<Integer>();
	private final IBinder binder = new UpdateServiceBinder(this);
	
	/**
	 * Create an intent to request the active {@link Circle} from the service
	 * @param context Any context
	 */
	public static Intent createGetActiveCircleIntent(Context context)
	{
		return createGetActiveCircleIntentWithReceiver(context, null);
	}
	/**
	 * Create an intent to request the active {@link Circle} from the service
	 * @param context Any context
	 * @param receiver Receiver for callback results or null
	 */
	public static Intent createGetActiveCircleIntentWithReceiver(Context context, ResultReceiver receiver)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ACTIVE_CIRCLE");
		// The extra key is the one onStartCommand reads. With no receiver the fetch still runs,
		// but nothing is called back.
		if (receiver != null) intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", receiver);
		return intent;
	}
	/**
	 * Asks the service to process an updated {@link Circle}.
	 * @param context
	 * @param circle
	 */
	public static void updateCircle(Context context, Circle circle)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_UPDATE_CIRCLE");
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		context.startService(intent);
	}
	/**
	 * Asks the service to update the provided {@link FamilyMember} in any circles we know
	 * the user belongs to
	 * @param context
	 * @param member The updated family member
	 */
	public static void updateMember(Context context, FamilyMember member)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".UpdateService.ACTION_UPDATE_MEMBER");
		intent.putExtra("EXTRA_MEMBER", member);
		context.startService(intent);
	}
	
	/**
	 * Asks the service to drop a circle. If that leaves the store empty, the service then
	 * refetches all circles.
	 */
	public static void removeCircle(Context context, String circleId)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_REMOVE_CIRCLE");
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		context.startService(intent);
	}
	
	public static void getPlaces(Context context, String circleId, ResultReceiver receiver)
	{
		Intent intent = new Intent(context, UpdateService.class);
		// This action has no package prefix, but onStartCommand matches actions by suffix, so it
		// is still handled.
		intent.setAction(".UpdateService.ACTION_GET_PLACES");
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		if (receiver != null) intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", receiver);
		context.startService(intent);
	}
	/**
	 * Retry an intent after a delay. Retries are only scheduled if we are currently being used
	 * or have one or more pending requests.
	 * 
	 * @param intent
	 * @param delay Delay used when the retry timeout is reset
	 * @param reset
	 */
	private void scheduleRetry(Intent intent, int delay, boolean reset)
	{
		// Backoff example with reset false: the first retry fires after 1 s, then after 2, 4, 8,
		// 16 and 32 s, and after that the delay stays at the 60 s cap.
		final int MAX_DELAY_MS = 60*MS_PER_S;
		if (!bound && (reset || !hasPendingReceivers())) return; // only retry while bound or while receivers are waiting
		if (reset) retryDelayMs = FIRST_RETRY_DELAY_MS;
		// With reset, the caller's delay is used once and the stored backoff restarts at one
		// second. Without reset, the current backoff is used and then doubled below.
		long triggerTimeMs = System.currentTimeMillis() + (reset? delay : retryDelayMs);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		// Cancelling first clears any alarm already set for an equal intent, so repeated failures
		// keep one pending retry per action instead of stacking them.
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC, triggerTimeMs, pendingIntent);
		if (!reset) retryDelayMs = 2*retryDelayMs < MAX_DELAY_MS? 2*retryDelayMs: MAX_DELAY_MS;
	}
	private void broadcastCircleAdded(Circle circle)
	{
		Intent intent = new Intent(getPackageName() + ".CustomIntent.ACTION_CIRCLE_ADDED");
		intent.setPackage(getPackageName());
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		sendBroadcast(intent);
	}
	private void broadcastCircleUpdated(Circle circle, boolean locationChanged)
	{
		// make intent for general circle updated 
		Intent intent = new Intent(getPackageName() + ".CustomIntent.ACTION_CIRCLE_UPDATED");
		intent.setPackage(getPackageName());
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circle.getId());
		// True only when the change was limited to member locations, as worked out by
		// handleCircleUpdate.
		intent.putExtra("EXTRA_LOCATION_ONLY", locationChanged);
		sendBroadcast(intent);
		// make intent for active circle updated
		if (DisplayUtils.isActiveCircle(this, circle))
		{
			// The same intent is sent again under a new action, so active-circle listeners get the
			// same extras as general listeners.
			intent.setAction(getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED");
			sendBroadcast(intent);	
		}
	}
	private void broadcastCirclesUpdated(Circles circles)
	{
		Intent intent = new Intent(getPackageName() + ".CustomIntent.ACTION_CIRCLES_UPDATED");
		intent.setPackage(getPackageName());
		intent.putExtra(".CustomIntent.EXTRA_CIRCLES", circles);
		sendBroadcast(intent);
	}
	private void broadcastMemberUpdated(FamilyMember member)
	{
		// make intent for general member updated
		Intent intent = new Intent(getPackageName() + ".UpdateService.ACTION_MEMBER_UPDATED");
		intent.setPackage(getPackageName());
		intent.putExtra("EXTRA_MEMBER", member);
		sendBroadcast(intent);
		// make intent for active member updated
		if (userStore.getUserId().equals(member.getId()))
		{
			intent.setAction(getPackageName() + ".UpdateService.ACTION_ACTIVE_MEMBER_UPDATED");
			sendBroadcast(intent);
		}
	}
	private void broadcastCircleUpdateFailed(String circleId)
	{
		Intent intent = new Intent(getPackageName() + ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED");
		intent.setPackage(getPackageName());
		// A null id marks a failed fetch of all circles rather than of one circle.
		if (circleId != null) intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		sendBroadcast(intent);
	}
	private void notifyReceivers(ArrayList<ResultReceiver> receivers, boolean success)
	{
		// Fetch status is recorded in the circle store before any receiver is called. A success
		// also resets the retry backoff.
		if (!success) circleStore.onFetchFailed();
		else
		{
			circleStore.onFetchSucceeded();
			retryDelayMs = FIRST_RETRY_DELAY_MS;
		}
		for (Iterator<ResultReceiver> iter = receivers.iterator(); iter.hasNext();)
		{
			ResultReceiver receiver = iter.next();
			// result code 1 on success, 2 on failure
			receiver.send(success? 1 : 2, null);
		}
		// On failure the list is kept, so the same receivers are called again after a retry. A
		// receiver may therefore get several code 2 results before it gets code 1.
		if (success) receivers.clear();
	}
	private boolean hasPendingTasks()
	{
		return !pendingStartIds.isEmpty();
	}
	/**
	 * Call when the current task (could be queued by multiple start IDs) is complete, including
	 * any retries.
	 */
	final void taskDone()
	{
		// stopSelf(startId) stops the service only when startId is the latest id it was given.
		// Releasing older ids therefore never stops it while newer commands are still outstanding.
		if (!pendingStartIds.isEmpty())
		{
			try
			{
				final int startId = pendingStartIds.remove(0);
				if (!bound) stopSelf(startId); // only stop if nothing is bound to us
			}
			catch (NullPointerException e)
			{
				Logger.d(TAG, "Zeroth element was null");
				stopSelf();
			}
		}
		else
		{
			// With no queued id there is nothing to match, so the service stops without an id.
			Logger.d(TAG, "UpdateService: taskDone called too many times");
			stopSelf();
		}
	}
	/**
	 * Request the active circle and wait until we've successfully gotten it
	 */
	public static void requestActiveCircleBlocking(final Context context)
	{
		final AtomicBoolean alreadyFinished = new AtomicBoolean(false);
		// With a null handler, onReceiveResult runs on whichever thread calls send, which here is
		// the thread that delivers Volley responses. Only code 1 wakes the waiter; a failure (code
		// 2) leaves it waiting for a retried fetch.
		ResultReceiver notifyDone = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				// if we have results
				if (resultCode == 1)
				{
					// always notify the listener
					synchronized (alreadyFinished)
					{
						alreadyFinished.set(true);
						alreadyFinished.notify();
					}
				}
			}
		};
		UpdateService.requestActiveCircle(context, notifyDone);
		// The AtomicBoolean is both the done flag and the monitor. Checking the flag under the
		// lock before waiting means a success delivered before this block ran is not missed.
		synchronized (alreadyFinished)
		{
			if (!alreadyFinished.get())
			{
				try
				{
					alreadyFinished.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait without a result, so the caller returns even
					// though the circle may not have loaded.
					Logger.d(TAG, "interrupted");
				}
			}
		}
	}
	/**
	 * Request the active circle and notify the receiver when complete.
	 */
	public static void requestActiveCircle(final Context context, final ResultReceiver notifyDone)
	{
		context.startService(createGetActiveCircleIntentWithReceiver(context, notifyDone));
	}
	/**
	 * Request a single circle by id.
	 */
	public static void requestCircle(Context context, String circleId)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_CIRCLE");
		// A null id is ignored by onStartCommand, which then releases the start id at once.
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		context.startService(intent);
	}
	private void broadcastCircleNoChange(Circle circle)
	{
		Intent intent = new Intent(getPackageName() + ".CustomIntent.ACTION_CIRCLE_NO_CHANGE");
		intent.setPackage(getPackageName());
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		sendBroadcast(intent);
	}
	private void handleMemberUpdate(FamilyMember member)
	{
		// Each circle that lists the member gets the new record and is then run through
		// handleCircleUpdate, which may broadcast a circle change. The member broadcast goes out
		// after all circles, even when no circle matched or the store has no list.
		Circles circles = circleStore.getCircles();
		if (circles != null)
		for (Iterator<Circle> iter = circles.iterator(); iter.hasNext();)
		{
			Circle circle = iter.next();
			if (circle.hasFamilyMember(member.getId()))
			{
				circle.addOrUpdateFamilyMember(member);
				handleCircleUpdate(circle);
			}
		}
		broadcastMemberUpdated(member);
	}
	private void fetchCircle(String circleId)
	{
		requestQueue.add(buildCircleRequest(circleId));
	}
	private GsonRequest<Circle> buildCircleRequest(final String circleId)
	{
		// The request carries the API client's headers and retry policy. Both callbacks run on the
		// main thread, and each ends with taskDone to release the start id that queued the
		// request.
		return new GsonRequest<Circle>(this,
				Method.GET,
				"https://android.app.example/v3/circles/" + circleId,
				true,
				Circle.class,
				ApiClient.getInstance(this).getHeaders(),
				ApiClient.getRetryPolicy(),
				new Listener<Circle>() {
					@Override
					public void onResponse(Circle response)
					{
						Logger.d(TAG, "Successfully fetched circle " + circleId);
						handleCircleUpdate(response);
						// Only active-circle fetches have waiting receivers. notifyReceivers also
						// records the fetch success, so the else branch records it directly.
						if (isActiveCircle(circleId)) notifyReceivers(activeCircleReceivers, true);
						else circleStore.onFetchSucceeded();
						taskDone();
					}},
				new ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						Logger.d(TAG, "Circle request failed: " + error.toString());
						broadcastCircleUpdateFailed(circleId);
						notifyReceivers(activeCircleReceivers, false);
						// Only a failure of the active circle schedules a retry, using the growing
						// backoff. The retried intent carries no receiver, so waiting receivers
						// stay in their list until a fetch succeeds.
						if (isActiveCircle(circleId)) scheduleRetry(createGetActiveCircleIntent(UpdateService.this), 0, false);
						taskDone();
					}
				
				});
	}
	public static void ensureCircleLoaded(Context context)
	{
		CircleManager circleStore = CircleManager.getInstance(context);
		Circle circle = circleStore.getActiveCircle();
		// Blocks the calling thread only when there is no active circle or it is not yet
		// initialized.
		if (circle == null || !circle.isInitialized()) requestActiveCircleBlocking(context);
	}
	/**
	 * Request places for a circle with no notification
	 * @param context
	 * @param circleId
	 */
	public static void requestPlaces(Context context, String circleId)
	{
		getPlaces(context, circleId, null);
	}
	private void broadcastPlacesUpdated(Circle circle)
	{
		// make intent for general places updated 
		Intent intent = new Intent(getPackageName() + ".UpdateService.ACTION_PLACES_UPDATED");
		intent.setPackage(getPackageName());
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
		sendBroadcast(intent);
		// make intent for active circle places updated
		if (DisplayUtils.isActiveCircle(this, circle))
		{
			intent.setAction(getPackageName() + ".UpdateService.ACTION_ACTIVE_PLACES_UPDATED");
			sendBroadcast(intent);	
		}
	}
	private boolean hasPendingReceivers()
	{
		// True when any of the three receiver lists is non-empty. scheduleRetry uses this to keep
		// retrying while unbound.
		return !(activeCircleReceivers.isEmpty() && allCirclesReceivers.isEmpty() && placesReceivers.isEmpty());
	}
	public static Intent createGetAllCirclesIntent(Context context)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
		return intent;
	}
	private void broadcastActiveCircleNoChange()
	{
		Intent intent = new Intent(getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	private void handleActiveCircleUpdate(Circle circle)
	{
		// A circle is added only when the signed-in user belongs to it. The full list is broadcast
		// before the single added circle.
		if (circle.hasFamilyMember(userStore.getUserId()))
		{
			circleStore.addCircle(circle);
			broadcastCirclesUpdated(circleStore.getCircles());
			broadcastCircleAdded(circle);
		}
	}
	
	private void fetchPlaces(final String circleId)
	{
		requestQueue.add(buildPlacesRequest(circleId));
	}
	private GsonRequest<Places> buildPlacesRequest(final String circleId)
	{
		return new GsonRequest<Places>(this,
				Method.GET,
				String.format("https://android.app.example/v3/circles/%s/places", circleId),
				true,
				Places.class,
				ApiClient.getInstance(this).getHeaders(),
				ApiClient.getRetryPolicy(),
				new Listener<Places>() {
					@Override
					public void onResponse(Places response)
					{
						// Places are attached only to a circle already in the store. If the circle
						// is missing, nothing is broadcast and places receivers stay queued, but
						// the start id is still released.
						Circles circles = circleStore.getCircles();
						Circle circle = circles != null ? circles.get(circleId) : null;
						if (circle != null)
						{
							Logger.d(TAG, "got places for " + circleId);
							circle.setPlaces(response);
							if (isActiveCircle(circleId)) circleStore.getActiveCircle().setPlaces(response);
							broadcastPlacesUpdated(circle);
							notifyReceivers(placesReceivers, true);
						}
						taskDone();
					}},
				new ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						Logger.d(TAG, "Places request failed: " + error.toString());
						// Places failures are not retried here. Receivers get code 2 and stay
						// queued.
						notifyReceivers(placesReceivers, false);
						taskDone();
					}
				});
	}
	private void fetchAllCircles()
	{
		requestQueue.add(buildCirclesRequest());
	}
	/**
	 * Refresh all circles, e.g. after a member was located.
	 */
	public static void updateCircles(Context context)
	{
		requestAllCircles(context);
	}
	/**
	 * Request the active circle with no notification.
	 */
	public static void requestCircleUpdate(Context context)
	{
		context.startService(createGetActiveCircleIntent(context));
	}
	/**
	 * Request all circles but don't perform a callback
	 * @param context
	 */
	public static void requestAllCircles(Context context)
	{
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
		context.startService(intent);
	}
	
	private void handleCircleUpdate(Circle newCircle)
	{
		Circles oldCircles = circleStore.getCircles();
		// Updates are dropped for an empty circle, when the store has no circle list yet, or when
		// the signed-in user is not a member. This is why the all-circles response seeds an empty
		// store first.
		if (Circle.isEmpty(newCircle) || oldCircles == null || !newCircle.hasFamilyMember(userStore.getUserId())) return;
		newCircle.sortFamily();
		final String circleId = newCircle.getId();
		final Circle oldCircle = oldCircles.get(circleId);
		// A circle not seen before compares unequal to null, so it counts as changed.
		boolean circleChanged = !newCircle.equals(oldCircle);
		List<FamilyMember> newCircleMembers = newCircle.getFamilyMembers();
		boolean memberChanged = false;
		boolean locationChanged = false;
		boolean placesChanged = false;
		// For a circle already in the store, member, location and places changes are worked out
		// against the old copy. A circle new to the store counts as a places change only when it
		// carries places data.
		if (oldCircle != null)
		{
			List<FamilyMember> oldCircleMembers = oldCircle.getFamilyMembers();
			// Different member counts mark a membership change. Otherwise each new member is
			// looked up in the old circle by id.
			memberChanged = newCircleMembers.size() != oldCircleMembers.size();
			// check if a family member or any of his data has changed other than location
			if (!memberChanged)
			{
				for (Iterator<FamilyMember> iter = newCircleMembers.iterator(); iter.hasNext();)
				{
					FamilyMember newMember = iter.next();
					FamilyMember oldMember = oldCircle.getFamilyMember(newMember.getId());
					// Check if users are the same in both circles and if anything other than location has changed
					if (oldMember == null || !newMember.equals(oldMember, false))
					{
						// The loop stops at the first changed member, so locationChanged reflects
						// only the members checked before it. That does not matter, because a
						// member change already rules out the location-only flag.
						memberChanged = true;
						break;
					}
					// update status if any locations have changed
					else if (!DisplayUtils.isSameLocation(newMember.location, oldMember.location))
					{
						// Example: the same three members with the same data, one of whom moved.
						// memberChanged stays false and locationChanged becomes true, so the
						// update broadcast is flagged as location-only.
						locationChanged = true;
					}
				}
			}
			// Keep the old places if the new circle doesn't have any
			if (!newCircle.hasPlacesData() && oldCircle.hasPlacesData())
			{
				newCircle.setPlaces(oldCircle.getPlaces());
			}
			else placesChanged = !newCircle.getPlaces().equals(oldCircle.getPlaces());
		}
		else if (newCircle.hasPlacesData()) placesChanged = true;
		try
		{
			// A refresh is triggered only when the server's unread count exceeds the local count.
			// A SQLite error is reported and swallowed so the circle update still completes.
			if (newCircle.getUnreadNotifications() > unreadManager.getUnreadCount(circleId))
			{
				unreadManager.refreshNotifications(circleId);
			}
		}
		catch(SQLiteException e)
		{
			Life360SilentException.report(e);
		}
		circleStore.onCircleReceived();

		// Any change stores the circle and broadcasts it. With no change, no-change broadcasts go
		// out instead, including the active-circle one when it applies.
		if (circleChanged || memberChanged || locationChanged || placesChanged)
		{
			circleStore.updateCircle(newCircle);
			broadcastCircleUpdated(newCircle, !memberChanged && locationChanged);
			// User properties are refreshed for circle, places or member-count changes. A change
			// flagged only by memberChanged or locationChanged does not trigger the refresh.
			if (circleChanged ||
				 placesChanged ||
				 (oldCircle != null && newCircle.getFamilyMembers().size() != oldCircle.getFamilyMembers().size()))
			{
				SwrveManager.updateUserProperties(getApplicationContext());
			}
			if (placesChanged)
			{
				broadcastPlacesUpdated(newCircle);
			}
		}
		else
		{
			broadcastCircleNoChange(newCircle);
			if (DisplayUtils.isActiveCircle(this, newCircle)) broadcastActiveCircleNoChange();
		}
		// Only get places from the server if the new circle doesn't have places
		if (!newCircle.hasPlacesData()) UpdateService.requestPlaces(this, circleId);
	}
	private GsonRequest<Circles> buildCirclesRequest()
	{
		return new GsonRequest<Circles>(this,
				Method.GET,
				"https://android.app.example/v3/circles",
				true,
				Circles.class,
				ApiClient.getInstance(this).getHeaders(),
				ApiClient.getRetryPolicy(),
				new Listener<Circles>() {
					@Override
					public void onResponse(Circles circles)
					{
						Logger.d(TAG, "Successfully fetched " + circles.size() + " circles");
						for (Circle circle : circles)
						{
							// A fresh install has no circle list yet, and handleCircleUpdate drops
							// updates until there is one.
							if (!circleStore.hasCircles()) circleStore.addCircle(circle);
							handleCircleUpdate(circle);
						}
						// The full list is broadcast once, after every circle has been merged, and
						// then the receivers are told.
						broadcastCirclesUpdated(circleStore.getCircles());
						notifyReceivers(allCirclesReceivers, true);
						taskDone();
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error)
					{
						Logger.d(TAG, "Circles not fetched: " + error.toString());
						broadcastCircleUpdateFailed(null);
						notifyReceivers(allCirclesReceivers, false);
						// A failure retries the whole list with the growing backoff. The retried
						// intent has no receiver, so waiting receivers stay queued until a fetch
						// succeeds.
						scheduleRetry(createGetAllCirclesIntent(UpdateService.this), 0, false);
						taskDone();
					}
				});
	}
	/**
	 * Request all circles and wait until we've successfully gotten them
	 */
	public static void requestAllCirclesBlocking(final Context context)
	{
		// Works like requestActiveCircleBlocking, but attaches the receiver to an all-circles
		// intent built here. It wakes only on a success.
		final AtomicBoolean alreadyFinished = new AtomicBoolean(false);
		ResultReceiver notifyDone = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				// if we have results
				if (resultCode == 1)
				{
					// always notify the listener
					synchronized (alreadyFinished)
					{
						alreadyFinished.set(true);
						alreadyFinished.notify();
					}
				}
			}
		};
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_GET_ALL_CIRCLES");
		intent.putExtra(".CustomIntent.EXTRA_RESULT_RECEIVER", notifyDone);
		context.startService(intent);
		synchronized (alreadyFinished)
		{
			if (!alreadyFinished.get())
			{
				try
				{
					alreadyFinished.wait();
				}
				catch (InterruptedException e)
				{
					Logger.d(TAG, "interrupted");
				}
			}
		}
	}
	
	private void handleCircleRemoved(String circleId)
	{
		// The list is broadcast only when something was actually removed. If the store is empty
		// afterwards, a fresh all-circles fetch is started.
		if (circleStore.removeCircle(circleId))
		{
			broadcastCirclesUpdated(circleStore.getCircles());
		}
		if (!circleStore.hasCircles())
		{
			requestAllCircles(this);
		}
	}
	final boolean isActiveCircle(String circleId)
	{
	    final String activeId = circleStore.getActiveCircleId();
		// False when there is no active circle id, so a null id never matches.
		return activeId != null && activeId.equals(circleId);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Sending the first bind through onRebind lets both paths share the same bound
		// bookkeeping.
		onRebind(intent);
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		// The queue uses no cache and four network threads. It is started here, before any command
		// can add a request, because onCreate runs before onStartCommand and onBind.
		volleyThread = new HandlerThread("VolleyThread"); 
		volleyThread.start();
		// Responses are delivered on the main thread, where start commands run; request URLs go through the API URL setting.
		requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(ApiClient::rewriteUrl)), 4,
				new ExecutorDelivery(new Handler(Looper.getMainLooper())));
		requestQueue.start();
		
		userStore = UserManager.getInstance(this);
		circleStore = CircleManager.getInstance(this);
		unreadManager = NotificationCenterManager.getInstance(this);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}
	
	@Override
	public void onDestroy()
	{
		requestQueue.stop();
	    volleyThread.quit();
		circleStore.release();
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		boolean wasBound = bound;
		bound = true;
		// Only the change from unbound to bound fetches circles and registers the app status
		// receiver, so repeated binds do nothing extra.
		if (!wasBound)
		{
			// First bind: fetch all circles if the user is signed in
			if (User.isAuthenticated(this)) UpdateService.requestAllCircles(this);
			AppStatusReceiver.register(this);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean starting = false;
		// The start id is queued before anything else, so every path below ends in exactly one
		// taskDone call for it.
		pendingStartIds.add(startId);
		if (intent != null)
		{
			boolean authenticated = User.isAuthenticated(this);
			String action = null;
			ResultReceiver receiver = null;
			// only service valid commands if the user is logged in
			if (authenticated)
			{
				// get a receiver if one was provided
				receiver = intent.getParcelableExtra(".CustomIntent.EXTRA_RESULT_RECEIVER");
				action = intent.getAction();
			}
			// For a user who is not signed in, the action stays null, so the intent is ignored and
			// its start id is released at once.
			if (action != null)
			{
				if (action.endsWith(".CustomIntent.ACTION_ADD_CIRCLE"))
				{
					Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
					handleActiveCircleUpdate(circle);
				}
				else if (action.endsWith(".CustomIntent.ACTION_UPDATE_CIRCLE"))
				{
					Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
					handleCircleUpdate(circle);
				}
				else if (action.endsWith(".CustomIntent.ACTION_REMOVE_CIRCLE"))
				{
					String circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
					handleCircleRemoved(circleId);
				}
				else if (action.endsWith(".CustomIntent.ACTION_GET_ALL_CIRCLES"))
				{
					// starting marks that a request was queued. The request's response or error
					// callback then calls taskDone, instead of this method calling it.
					if (receiver != null) allCirclesReceivers.add(receiver);
					fetchAllCircles();
					starting = true;
				}
				else if (action.endsWith(".CustomIntent.ACTION_GET_ACTIVE_CIRCLE"))
				{
					if (receiver != null) activeCircleReceivers.add(receiver);
					// With no active circle id, the receiver is still queued but no fetch starts.
					// The start id is released at once, and the receiver waits for a later
					// active-circle fetch.
					String circleId = circleStore.getActiveCircleId();
					if (circleId != null)
					{
						fetchCircle(circleId);
						starting = true;
					}
				}
				else if (action.endsWith(".CustomIntent.ACTION_GET_CIRCLE"))
				{
					String circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
					if (circleId != null)
					{
						fetchCircle(circleId);
						starting = true;
					}
				}
				else if (action.endsWith(".UpdateService.ACTION_UPDATE_MEMBER"))
				{
					handleMemberUpdate(intent.getParcelableExtra("EXTRA_MEMBER"));
				}
				else if (action.endsWith(".UpdateService.ACTION_GET_PLACES"))
				{
					if (receiver != null) placesReceivers.add(receiver);
					fetchPlaces(intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
					starting = true;
				}
			}
		}
		if (!starting)
		{
			taskDone();
		}
		// START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
		// killed before stopSelf is called for its id.
		return START_REDELIVER_INTENT;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true below makes the next bind arrive through onRebind, which repeats the
		// first-bind work.
		bound = false;
		AppStatusReceiver.unregister(this);
		// While start ids are still queued, the service stays up. Now that bound is false,
		// taskDone stops it once they drain.
		if (!hasPendingTasks()) // close service if not busy
		{
			stopSelf();
		}
		return true;
	}
}
