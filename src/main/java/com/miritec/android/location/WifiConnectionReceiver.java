/*
 * Keeps at most one process-wide receiver for network-state broadcasts and, on each broadcast or
 * scan timeout, compares the current Wi-Fi SSID with the one stored beside the last best location.
 * start and stop guard the static field under the class lock, so repeated start calls register
 * once and stop before start does nothing. A differing SSID is saved first and the policies are
 * notified after, so they already see the new value.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * Watches the Wi-Fi network. A new network (SSID) is kept with the locations and notifies the
 * policies, since it hints at movement.
 */
public class WifiConnectionReceiver extends BroadcastReceiver {
    /**
     * Registered on the application context, so it outlives the component that called start.
     */
    private static WifiConnectionReceiver receiver;

    public static synchronized void start(Context context) {
        if (receiver != null) return;
        receiver = new WifiConnectionReceiver();
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public static synchronized void stop(Context context) {
        if (receiver == null) return;
        context.getApplicationContext().unregisterReceiver(receiver);
        receiver = null;
    }

    /** A scan gave no result in time: go by the network we are on. */
    public static void onScanTimeout(Context context) {
        checkNetwork(context);
    }

    public static void onScanAlarm(Context context) {
        wifi(context).startScan();
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static void checkNetwork(Context context) {
        WifiInfo info = wifi(context).getConnectionInfo();
        // No connection info, no SSID or the platform's unknown-SSID placeholder all become the
        // empty string, so leaving a network also counts as a change when an SSID was stored.
        String ssid = info != null && info.getSSID() != null && !WifiManager.UNKNOWN_SSID.equals(info.getSSID()) ? info.getSSID() : "";
        StringBuffer known = new StringBuffer();
        // Only the third argument matters here: it is filled with the stored SSID that the current
        // one is compared against.
        LocationStore.getLastBestLocation(context, null, known);
        if (!TextUtils.equals(ssid, known)) {
            LocationStore.saveSsid(context, ssid);
            LocationDispatch.notifyPolicies(context.getApplicationContext());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkNetwork(context);
    }
}
