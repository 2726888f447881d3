package com.miritec.android.state;

import android.content.Context;
import android.content.Intent;

/**
 * The app's state changes, broadcast within the app as &lt;package&gt;.state.&lt;STATE&gt;.
 */
public class StateChangeMatcher {
    /** A user signed in. */
    public static final String INITIALIZED = ".state.INITIALIZED";
    /** The user signed out. */
    public static final String UNAUTHENTICATED = ".state.UNAUTHENTICATED";

    public static boolean matches(Context context, Intent intent, String state) {
        return (context.getPackageName() + state).equals(intent.getAction());
    }

    public static void broadcast(Context context, String state) {
        context.sendBroadcast(new Intent(context.getPackageName() + state).setPackage(context.getPackageName()));
    }
}
