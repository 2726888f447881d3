package com.miritec.android.reminders;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Gives up on the picker's address lookup when its timeout message (1000) comes first.
 */
class TimeoutHandler extends Handler {
    private final LocationPickerActivity activity;

    TimeoutHandler(LocationPickerActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1000) {
            activity.onAddressResolveError();
        }
    }
}
