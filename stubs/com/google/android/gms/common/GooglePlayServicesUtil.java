// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil. The
// stand-in classes are Play services here, so they are available; the error helpers answer for
// the codes the real library names.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Errors the user can mend by installing, updating or enabling Play services. */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /** A dialog telling the user what to do about the error, or null if there's nothing to do. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                message = "This app needs Google Play services, which is missing from your device.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs an update of Google Play services.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which is turned off.";
                break;
            default:
                return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
