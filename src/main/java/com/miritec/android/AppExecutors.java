package com.miritec.android;

import android.app.Application;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Application base: owns the executors that tasks and loaders run on.
 */
public class AppExecutors extends Application {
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
}
