/*
 * Sends interval 0 to the date-time picker on click; RecurrenceFormatter names interval 0 as
 * never.
 */
package com.miritec.android.reminders;

import android.view.View;

/** Stops the picked time from repeating. */
class ClearClickListener implements View.OnClickListener {
    private final DateTimePickerActivity activity;

    ClearClickListener(DateTimePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onRecurringIntervalSet(0);
    }
}
