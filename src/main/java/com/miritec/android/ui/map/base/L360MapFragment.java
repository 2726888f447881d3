/*
 * Fragment base that forwards its lifecycle to the MapManager a subclass returns from
 * getManager(), and checks Google Play services when the view is created. Any status other than
 * success shows a dialog fragment. For user-recoverable errors this is the services library's own
 * resolution dialog, otherwise a plain message. getManager() is called on every callback, so it
 * should keep returning one manager for all events to reach the same instance.
 */
package com.miritec.android.ui.map.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miritec.android.R;
import com.miritec.android.ui.base.Life360Fragment;

public abstract class L360MapFragment extends Life360Fragment {
    /**
     * Request code given to the resolution dialog, so the result of the user's fix returns to the
     * host activity under this value.
     */
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;

    protected void checkForPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.mActivity);
        // Zero is ConnectionResult.SUCCESS, so any other status needs a dialog.
        if (status != 0) {
            new PlayServicesDialogFragment().show(this.mActivity.getSupportFragmentManager(),
                    "PlayServicesDialog", this.mActivity, status);
        }
    }

    public abstract MapManager getManager();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The manager gets create-view before the services check, so it is set up even when a
        // dialog is then shown.
        getManager().pushOnCreateView(savedInstanceState);
        checkForPlayServices();
        return null;
    }

    public void onDestroyView() {
        super.onDestroyView();
        getManager().pushOnDestroyView();
    }

    public void onLowMemory() {
        super.onLowMemory();
        getManager().pushOnLowMemory();
    }

    public void onPause() {
        super.onPause();
        getManager().pushOnPause();
    }

    public void onResume() {
        super.onResume();
        getManager().pushOnResume();
    }


    /**
     * Dialog fragment that returns a dialog built before showing, instead of building one in
     * onCreateDialog.
     */
    public static class PlayServicesDialogFragment extends DialogFragment {
        private Dialog mDialog;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return this.mDialog;
        }

        public void show(FragmentManager manager, String tag) {
            super.show(manager, tag);
        }

        /**
         * The dialog must exist before show(), because the framework then calls onCreateDialog,
         * which only returns mDialog.
         */
        public void show(FragmentManager manager, String tag,
                         Activity activity, int errorCode) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                this.mDialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.play_services_unavailable).setCancelable(true).create();
            } else {
                this.mDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                        activity, REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES);
            }
            show(manager, tag);
        }
    }
}
