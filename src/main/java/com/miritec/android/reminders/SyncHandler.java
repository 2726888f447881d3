package com.miritec.android.reminders;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miritec.android.data.CircleManager;

/**
 * Runs SyncService's queued requests on its worker thread: what 1 syncs all (obj the request's
 * extras), 2 sends one reminder's change (extras with sync_reminder_id), 3 pulls the reminders of
 * the circle just made active.
 */
class SyncHandler extends Handler {
    private final SyncService service;

    SyncHandler(SyncService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                SyncService.syncAdapter.syncAll();
                service.notifySyncComplete((Bundle) msg.obj);
                break;
            case 2:
                Bundle extras = (Bundle) msg.obj;
                SyncService.syncAdapter.syncReminder(Long.parseLong(extras.getString("sync_reminder_id")));
                service.notifySyncComplete(extras);
                break;
            case 3:
                SyncService.syncAdapter.syncCircle(CircleManager.getInstance(service).getActiveCircleId());
                break;
        }
    }
}
