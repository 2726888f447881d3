package com.miritec.android.reminders;

import android.view.View;

/**
 * The action of the editor's reactivate row (recurring_row), shown for reminders that can still
 * fire and for those of the active circle: it deletes the reminder. A completed reminder is made
 * active again by picking a new time (TimeRowClickListener) and saving.
 */
class ReactivateClickListener implements View.OnClickListener {
    private final EditReminderActivity activity;

    ReactivateClickListener(EditReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.deleteReminder();
    }
}
