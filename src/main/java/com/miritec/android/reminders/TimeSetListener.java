package com.miritec.android.reminders;

/** Hears the time of day picked by the picker of the tag. */
interface TimeSetListener {
    void onTimeSet(String tag, int hourOfDay, int minute);
}
