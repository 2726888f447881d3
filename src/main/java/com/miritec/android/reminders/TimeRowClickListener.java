package com.miritec.android.reminders;

import android.view.View;

/**
 * Asks for a new time for a completed reminder; saving it then makes the reminder active again.
 */
class TimeRowClickListener implements View.OnClickListener {
    private final EditReminderActivity activity;

    TimeRowClickListener(EditReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pickTime();
    }
}
