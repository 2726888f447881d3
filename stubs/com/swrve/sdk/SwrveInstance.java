// Stand-in for the Swrve SDK's singleton (com.swrve.sdk.SwrveInstance): getInstance() is the
// instance, setPushNotificationListener(listener) sets the push notification listener,
// onCreate(activity, appId, apiKey, config) starts it, getConfig() is the config it was started
// with (null before that). Swrve is a marketing service that can't be had here: nothing goes over
// the network.
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

public class SwrveInstance {
    private static final SwrveInstance sInstance = new SwrveInstance();

    private volatile ISwrvePushNotificationListener pushListener;
    private volatile SwrveConfig config;
    private volatile int appId;
    private volatile String apiKey;

    private SwrveInstance() {
    }

    public static SwrveInstance getInstance() {
        return sInstance;
    }

    public SwrveConfig getConfig() {
        return config;
    }

    public void setPushNotificationListener(ISwrvePushNotificationListener listener) {
        pushListener = listener;
    }

    public synchronized void onCreate(Activity activity, int appId, String apiKey, SwrveConfig config) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.config = config;
    }
}
