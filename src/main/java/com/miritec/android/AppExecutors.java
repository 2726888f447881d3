package com.miritec.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.miritec.android.location.LocationDispatch;
import com.miritec.android.safetymapd.service.Life360Service;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Application base: owns the executors that tasks and loaders run on, starts the
 * background service, and tells LocationDispatch when the app comes to the foreground or leaves it.
 */
public class AppExecutors extends Application implements Application.ActivityLifecycleCallbacks {
    private int mStartedActivities;

    private static final ExecutorService sExecutorService = Executors.newCachedThreadPool();
    private static final ExecutorService sBackgroundExecutor = Executors.newSingleThreadExecutor();

    /** Executor for AsyncTask.executeOnExecutor and other short jobs. */
    public static Executor getExecutor() {
        return sExecutorService;
    }

    /** One background thread, for jobs that must run in order. */
    public static Executor getBackgroundExecutor() {
        return sBackgroundExecutor;
    }

    public static ExecutorService getExecutorService() {
        return sExecutorService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        startService(new Intent(this, Life360Service.class));
    }

    private void sendAppState(String action) {
        sendBroadcast(new Intent(this, LocationDispatch.class)
                .setAction(getPackageName() + ".Life360BaseApplication." + action));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) {
            sendAppState("ACTION_APP_TO_FOREGROUND");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--mStartedActivities == 0) {
            sendAppState("ACTION_APP_TO_BACKGROUND");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
