package com.miritec.android.reminders;

import android.app.Activity;
import android.app.ProgressDialog;

import com.miritec.android.R;

/** The "saving" spinner of the reminder screens. */
class ProgressDialogs {
    static ProgressDialog show(Activity activity) {
        return ProgressDialog.show(activity, null, activity.getString(R.string.reminder_saving), true);
    }
}
