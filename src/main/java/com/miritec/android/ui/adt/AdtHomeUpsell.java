/*
 * Shows an offer dialog. Cancel only dismisses it, while the activate button marks the feature
 * activated through AdtHomeManager and then shows the AdtHomeIntents dialog.
 */
package com.miritec.android.ui.adt;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.adt.AdtHomeManager;

/**
 * Offers My Home; taking it up activates it and opens it.
 */
public class AdtHomeUpsell {
    public static void start(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.adt_home_title)
                .setMessage(R.string.adt_home_upsell_message)
                .setPositiveButton(R.string.adt_home_activate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Activation is set before the follow-up dialog is shown.
                        AdtHomeManager.getInstance(activity).setActivated(true);
                        AdtHomeIntents.start(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
