/*
 * Opens a single-choice dialog of the repeat labels with the activity's current interval checked,
 * and hands the tapped position to the activity as the new interval.
 */
package com.miritec.android.reminders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** Asks how often the picked time repeats. */
class RepeatClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    private final DateTimePickerActivity activity;

    RepeatClickListener(DateTimePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(RecurrenceFormatter.getInstance(activity).getLabels(), activity.recurringInterval, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The tapped position is used as the interval itself, so getLabels must list the labels in
        // interval order, starting at 0 for never.
        activity.onRecurringIntervalSet(which);
        dialog.dismiss();
    }
}
