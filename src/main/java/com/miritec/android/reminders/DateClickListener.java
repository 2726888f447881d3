/*
 * Serves both as the click handler that opens a date dialog seeded from the picker's calendar and
 * as that dialog's listener, forwarding the chosen date under the tag start_date.
 */
package com.miritec.android.reminders;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/** Asks for the date of the picker's calendar. */
class DateClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private final DateTimePickerActivity activity;

    DateClickListener(DateTimePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = activity.calendar;
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month needs no
        // adjustment either way.
        new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        activity.onDateSet("start_date", year, monthOfYear, dayOfMonth);
    }
}
