package com.miritec.android.reminders;

/** Hears the repeat interval picked: 0 never, 1-5 as RecurrenceFormatter names them. */
interface RecurrenceListener {
    void onRecurringIntervalSet(int interval);
}
