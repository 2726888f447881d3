/*
 * Forwards the click to the editor's markDone, which holds the completion logic; this listener
 * keeps no state of its own.
 */
package com.miritec.android.reminders;

import android.view.View;

/** Marks the edited reminder done. */
class MarkDoneClickListener implements View.OnClickListener {
    private final EditReminderActivity activity;

    MarkDoneClickListener(EditReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.markDone();
    }
}
