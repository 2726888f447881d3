package com.miritec.android.reminders;

/** Hears the date picked by the picker of the tag; monthOfYear is zero-based. */
interface DateSetListener {
    void onDateSet(String tag, int year, int monthOfYear, int dayOfMonth);
}
