/*
 * Shows a plain dialog with the home title and message and a single OK button that only dismisses
 * it.
 */
package com.miritec.android.ui.adt;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;

/**
 * Opens My Home once it is activated.
 */
public class AdtHomeIntents {
    public static void start(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.adt_home_title)
                .setMessage(R.string.adt_home_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
