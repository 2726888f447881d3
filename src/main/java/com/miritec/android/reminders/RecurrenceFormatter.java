package com.miritec.android.reminders;

import android.content.Context;

import com.miritec.android.R;

/**
 * Names the repeat intervals: 0 never, 1 daily, 2 weekly, 3 every two weeks, 4 monthly, 5 yearly.
 */
class RecurrenceFormatter {
    private static RecurrenceFormatter instance;

    private final CharSequence[] labels;

    private RecurrenceFormatter(Context context) {
        labels = context.getResources().getTextArray(R.array.reminder_repeat_options);
    }

    static synchronized RecurrenceFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new RecurrenceFormatter(context.getApplicationContext());
        }
        return instance;
    }

    CharSequence[] getLabels() {
        return labels;
    }

    /** An unknown interval is named as never. */
    CharSequence getLabel(int interval) {
        return labels[interval > 0 && interval < labels.length ? interval : 0];
    }
}
