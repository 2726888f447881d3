/*
 * Opens a time picker preset to the hour and minute of the activity's calendar, in 24-hour form
 * when the device uses it, and passes the chosen time to the activity's onTimeSet under the tag
 * "start_date".
 */
package com.miritec.android.reminders;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/** Asks for the time of day of the picker's calendar. */
class TimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private final DateTimePickerActivity activity;

    TimeClickListener(DateTimePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = activity.calendar;
        new TimePickerDialog(activity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(activity)).show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the hour and minute are passed on; how the calendar is updated is left to the
        // activity's onTimeSet.
        activity.onTimeSet("start_date", hourOfDay, minute);
    }
}
