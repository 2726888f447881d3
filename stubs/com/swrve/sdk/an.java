// Stand-in for the Swrve SDK's singleton (SwrveSDK), under the obfuscated names the app's code
// calls: an.a() is the instance, a(listener) sets the push notification listener, a(activity,
// appId, apiKey, config) starts it (onCreate), d() is the config it was started with (null before
// that). Swrve is a marketing service that can't be had here: nothing goes over the network.
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.b.a_2;
import com.swrve.sdk.gcm.c_2;

public class an {
    private static final an sInstance = new an();

    private volatile c_2 pushListener;
    private volatile a_2 config;
    private volatile int appId;
    private volatile String apiKey;

    private an() {
    }

    public static an a() {
        return sInstance;
    }

    public a_2 d() {
        return config;
    }

    public void a(c_2 listener) {
        pushListener = listener;
    }

    public synchronized void a(Activity activity, int appId, String apiKey, a_2 config) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.config = config;
    }
}
