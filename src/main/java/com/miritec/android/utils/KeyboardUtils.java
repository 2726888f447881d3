/*
 * Device helpers, each standing alone: hiding and showing the soft keyboard, connectivity and Play
 * services checks, foreground state taken from IntentTagger's activity counters, and launching
 * external navigation. isOnline and DisplayUtils.isNetworkAvailable both go through
 * isNetworkAvailable.
 */
package com.miritec.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miritec.android.data.map.MapLocation;

import java.util.Locale;

/**
 * The soft keyboard, network state and other device helpers.
 */
public class KeyboardUtils {
    private static final String LOG_TAG = "KeyboardUtils";

    /**
     * The application context, or null for a null context.
     */
    public static Context getApplicationContext(Context context) {
        return context == null ? null : context.getApplicationContext();
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        // A null InputMethodManager is skipped, so nothing happens.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showKeyboard(View view) {
        // The keyboard attaches to the focused view, so the view takes focus before it is shown.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Whether one of the app's screens is in front.
     */
    public static boolean isActive(Context context) {
        // Reads IntentTagger's started count and resumed flag.
        return IntentTagger.isInForeground();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False without a connectivity service, without an active network, or while the network is
        // still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS counts as unavailable, for example services that are
        // missing or need an update.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isOnline(Context context) {
        // Same check as isNetworkAvailable.
        return isNetworkAvailable(context);
    }

    /**
     * Opens turn-by-turn directions from the start location (when known) to the destination.
     */
    public static void startNavigation(Context context, Location from, MapLocation to) {
        // Without a start, the google.navigation URI holds only the destination; with one, the
        // maps URL holds both. Locale.US keeps a decimal point in every locale, and %f writes six
        // decimals, so 37.5 becomes 37.500000.
        String uri = from == null
                ? String.format(Locale.US, "google.navigation:q=%f,%f", to.getLatitude(), to.getLongitude())
                : String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                        from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets the intent start from a context that isn't an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(LOG_TAG, "No app for navigation: " + uri);
        }
    }
}
