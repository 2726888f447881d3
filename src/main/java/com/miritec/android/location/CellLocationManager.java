/*
 * Registers one telephony listener for cell-location changes and forwards each change to
 * LocationDispatch.notifyPolicies. start and stop are synchronized on the class and guarded by the
 * static listener, so a second start is ignored and stop must run before start can register again.
 */
package com.miritec.android.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the serving cell; a change of cell hints at movement and notifies the policies.
 */
public class CellLocationManager {
    private static PhoneStateListener listener;

    public static synchronized void start(Context context) {
        if (listener != null) return;
        // The application context is captured so the listener, which lives as long as its
        // registration, does not hold on to an activity.
        final Context appContext = context.getApplicationContext();
        listener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                LocationDispatch.notifyPolicies(appContext);
            }
        };
        telephony(appContext).listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    public static synchronized void stop(Context context) {
        if (listener == null) return;
        // LISTEN_NONE unregisters this same listener object; clearing the field afterwards lets a
        // later start register anew.
        telephony(context).listen(listener, PhoneStateListener.LISTEN_NONE);
        listener = null;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
