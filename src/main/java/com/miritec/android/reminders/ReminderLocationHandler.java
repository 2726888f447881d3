package com.miritec.android.reminders;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each intent queued by ReminderLocationService (msg.obj; arg1 its start id) to the service
 * on its worker thread.
 */
class ReminderLocationHandler extends Handler {
    private final ReminderLocationService service;

    ReminderLocationHandler(ReminderLocationService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.handleIntent((Intent) msg.obj);
    }
}
