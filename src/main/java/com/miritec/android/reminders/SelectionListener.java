package com.miritec.android.reminders;

/** Hears how many members are selected after each change. */
interface SelectionListener {
    void onSelectionCountChanged(int oldCount, int newCount);
}
