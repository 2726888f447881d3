package com.miritec.android.reminders;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.miritec.android.utils.Logger;
import com.miritec.utils360.Callback;

/**
 * ReminderIntroActivity's shared stop callback. The receivers it makes (newStopReceiver, passed
 * to startIntroWithReceiver) schedule it on the main thread each time the intro stops.
 */
class IntroStopCallback implements Callback {
    /** Runs scheduled callbacks on the main thread. */
    static class Scheduler {
        private final Handler handler = new Handler(Looper.getMainLooper());

        void schedule(final Callback callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback();
                }
            });
        }
    }

    final Scheduler scheduler = new Scheduler();

    ResultReceiver newStopReceiver(Handler handler) {
        return new IntroStopReceiver(this, handler);
    }

    @Override
    public void onCallback() {
        Logger.debug("ReminderIntroActivity", "Reminder intro stopped");
    }
}
