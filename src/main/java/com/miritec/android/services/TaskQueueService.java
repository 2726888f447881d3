/*
 * Runs parcelable ServiceRequests in the background on a fixed-size thread pool and delivers their
 * results to ResultReceivers. Callers go through startRequest, which can acquire a shared,
 * reference-counted partial wake lock before starting the service. onStartCommand makes sure that
 * lock is held, then onStart does one of two things: it adds or removes a listener on a request
 * that is already tracked, or it builds a processor through createProcessor and submits a task.
 * The runnableRequests and receiversByRequest maps are created in onCreate. requestFinished
 * releases the lock and, once no runnables remain, schedules an idle stop.
 */
package com.miritec.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.ResultReceiver;
import android.util.Log;

import com.miritec.android.services.requestservice.ServiceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class TaskQueueService extends Service {

	Handler handler;

	/** Maps a runnable to a service request */
	Map<Runnable, ServiceRequest> runnableRequests;

	/** Maps a RequestReceiver to the ServiceRequest */
	Map<ServiceRequest, List<ResultReceiver>> receiversByRequest;

    int lastStartId;

	/**
	 * Default idle delay before the service stops itself: 30 seconds, which is 30000 ms.
	 */
	private static final long idleDelayMillis = TimeUnit.SECONDS.toMillis(30);
	private final Runnable idleStopper = new IdleStopTask(this);
	private RequestThreadPool threadPool;
	private boolean stopAfterRequests;

	/** Keeps the device awake while requests are running */
	private static volatile WakeLock wakeLock = null;

	/** Enables verbose logging */
	public static boolean debugEnabled = false;

	/**
	 * Subclasses may override this to allow parallel requests; a value of zero or less makes
	 * onCreate throw.
	 */
	protected int getMaxThreads() {
	     return 1;
	}

	/** Creates a new RequestProcessor for each new request */	
	public abstract RequestProcessor createProcessor(int req);

	protected long getIdleDelay() {
		return idleDelayMillis;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		int maxThreads = getMaxThreads();
		if (maxThreads > 0) {
			// Core and maximum pool sizes are equal and the queue is unbounded, so extra tasks
			// wait in the queue instead of adding threads.
			threadPool = new RequestThreadPool(this, maxThreads, maxThreads,
					0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			if (debugEnabled) Log.v("TQS", "Creating new thread pool, size = " + maxThreads);
			handler = new Handler();
			runnableRequests = new HashMap<Runnable, ServiceRequest>();
			receiversByRequest = new HashMap<ServiceRequest, List<ResultReceiver>>();
		} else {
			throw new IllegalArgumentException(
					"Maximum number of threads must be strictly positive");
		}
	}
	
	/** helper for classes extending TaskQueueService */
	protected static void startTaskService(Context context, Intent baseIntent) {
		// The lock is taken before startService so the device cannot sleep between this call and
		// the service receiving the intent.
		if (baseIntent.getBooleanExtra("should_hold_wakelock", false)) {
			// we are in control of wake lock
			getWakeLock(context.getApplicationContext()).acquire();
			if (debugEnabled) Log.v("TQS", "addTask: wakelock acquire");
		}
		context.startService(baseIntent);
	}
	
	public static void startRequest(Context context, ServiceRequest request, Class<? extends TaskQueueService> serviceClass) {
		if (request == null) {
			throw new IllegalArgumentException("ServiceRequest cannot be null.");
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra("taskservice.extra.request", request);
		// Copies the request's flag onto the intent so that startTaskService, onStartCommand and
		// finishRequest all read the same value.
		intent.putExtra("should_hold_wakelock", request.getBooleanExtra("should_hold_wakelock"));
		startTaskService(context, intent);
	}
	
	/**
	 * Stop the request and servicing intent
	 * 
	 * @param baseIntent
	 */
	private void finishRequest(Intent baseIntent) {
		// Releases the lock only for intents whose flag is set, which matches the single acquire
		// made for that intent.
		boolean shouldHoldWakeLock = baseIntent.getBooleanExtra("should_hold_wakelock", false);
		requestFinished(shouldHoldWakeLock);
	}
	
	private void removeReceiver(ResultReceiver receiverToRemove, ServiceRequest request) {
		// Does nothing if the receiver is null or the request has no entry.
		if (receiverToRemove != null && receiversByRequest.containsKey(request)) {
			List<ResultReceiver> receiverList = receiversByRequest.get(request);
			if (receiverList != null) {
				receiverList.remove(receiverToRemove);
			}
		}
	}

	void requestFinished(boolean shouldHoldWakeLock) {
		if (shouldHoldWakeLock) {
			getWakeLock(getApplicationContext()).release();
			if (debugEnabled) Log.v("TQS", "requestFinished: wakelock release");
		}
		// An idle stop is scheduled only when no runnables are tracked; the next onStart cancels
		// any pending stop.
		if (!runnableRequests.isEmpty()) {
			if (debugEnabled) Log.v("TQS", "requestFinished: runnables in queue = " + runnableRequests.size());
		} else {
			handler.postDelayed(idleStopper, getIdleDelay());
		}
	}

	private static WakeLock getWakeLock(final Context context) {
		// Creates one process-wide lock lazily under the class monitor, so concurrent first calls
		// share a single instance.
		synchronized (TaskQueueService.class) {
			if (wakeLock == null) {
				PowerManager powerMgr = (PowerManager) context.getSystemService(POWER_SERVICE);
				wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TQS");
				// use reference counting to ensure the wake is held even when we 
				// have multiple requests (from multiple instances)
				wakeLock.setReferenceCounted(true);
			}
			return wakeLock;
		}
	}
	
	private void addReceiver(ResultReceiver receiver, ServiceRequest request) {
		if (receiver != null) {
			// A missing key and a key mapped to null are both handled by creating a new list.
			// Duplicate receivers are appended again.
			if (receiversByRequest.containsKey(request)) {
				List<ResultReceiver> currentReceiver = receiversByRequest.get(request);
				if (currentReceiver == null) {
					List<ResultReceiver> receivers = new LinkedList<ResultReceiver>();
					receivers.add(receiver);
					receiversByRequest.put(request, receivers);
				} else {
					currentReceiver.add(receiver);
				}
			} else {
				List<ResultReceiver> receivers = new LinkedList<ResultReceiver>();
				receivers.add(receiver);
				receiversByRequest.put(request, receivers);
			}
		}
	}
	
	// Implementations need to extend RequestListener
	public abstract static class RequestListener extends ResultReceiver {

		public RequestListener() {
			this(new Handler());
		}

		public RequestListener(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Sets the loader so the parcelled ServiceRequest can be rebuilt from the bundle.
			resultData.setClassLoader(ServiceRequest.class.getClassLoader());
			ServiceRequest request = resultData
					.getParcelable("taskservice.extra.request");
			// a result code of -1 signals an error
			if (resultCode == -1) {
				// Error type 1 reports a connection error with its code, type 2 reports a data
				// error, and any other value is dropped without a callback.
				switch (resultData.getInt("taskservice.extra.error")) {
				case 1:
					int connectionCode = resultData.getInt("taskservice.extra.conncode");
					onRequestConnectionError(request, connectionCode);
					break;
				case 2:
					onRequestDataError(request);
					break;
				default:
					break;
				}
			} else {
				onRequestFinished(request, resultData);
			}
		}

		public abstract void onRequestFinished(ServiceRequest request, Bundle resultData);
		public abstract void onRequestDataError(ServiceRequest request);
		public abstract void onRequestConnectionError(ServiceRequest request, int connectionError);
	}
	
	@Override
    public void onDestroy() {
		if (debugEnabled) Log.v("TQS", "thread pool shutdown: " + threadPool.toString());
        // Interrupts running tasks and discards queued ones when the service is destroyed.
        threadPool.shutdownNow();
    }
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A new start cancels a pending idle stop.
		handler.removeCallbacks(idleStopper);
		ServiceRequest request = intent.getParcelableExtra("taskservice.extra.request");
		if (request != null) {
			request.setClassLoader(ServiceRequest.class.getClassLoader());
			ResultReceiver receiver = request.getListener();
			// A request already in the map, matched by its equals and hashCode, only gains or
			// loses a listener and no new work is queued. The remove action detaches the listener,
			// and finishRequest still balances the wake lock.
			if (receiver != null && receiversByRequest.containsKey(request)) {
				String action = intent.getAction();
				if (!"taskservice.action.remove".equals(action)) {
	        		addReceiver(receiver, request);
				} else {
					removeReceiver(receiver, request);
				}
				finishRequest(intent);
				return;
			}
			
			RequestProcessor processor = createProcessor(request.getRequestType());
			// A null processor means this request type is not handled, so the intent is finished
			// at once to release its lock.
			if (processor == null) {
				finishRequest(intent);
				return;
			}

			ServiceRequestTask task = new ServiceRequestTask(this, request, processor);
			boolean shouldHoldWakeLock = intent.getBooleanExtra("should_hold_wakelock", false);
			// switch the extra to the Request for later 
			request.putExtra("should_hold_wakelock", Boolean.valueOf(shouldHoldWakeLock));
			addReceiver(receiver, request);
			Future<?> future = threadPool.submit(task);
			// With the standard executor, submit returns a FutureTask, which is also the Runnable
			// the pool executes, so it serves as the key linking the running work back to its
			// request.
			if (future instanceof Runnable) {
				runnableRequests.put((Runnable) future, request);
			} else {
				throw new IllegalArgumentException("thread executor broken on platform");
			}
		} else {
			// An intent without a request is still finished so that any lock it acquired is
			// released.
			finishRequest(intent);
		}
	}

	/**
	 * By default we are not sticky, ie if we are killed, we will not restore our self.
	 * Otherwise Service.START_REDELIVER_INTENT is returned so the OS redelivers the Intents
	 * if the Service is shut down.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getBooleanExtra("should_hold_wakelock", false)) {
			// we are in control of wake lock. startTaskService() grabbed it already in most cases
			WakeLock wakeLock = getWakeLock(getApplicationContext());
			// For example, if startTaskService already acquired the lock, isHeld is true and no
			// second acquire happens. A redelivered intent always acquires again because the
			// earlier acquire does not carry over.
			if (!wakeLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
				// for Intents that were redelivered we always grab another lock
				if (debugEnabled) Log.v("TQS", "onStartCommand: wakelock acquire");
				wakeLock.acquire(); 
			}
		}

		lastStartId = startId;

		onStart(intent, startId);

		// When stopAfterRequests is true, the system redelivers unfinished intents after the
		// service is killed; otherwise the service is not restarted.
		return stopAfterRequests ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
	}
}
