/*
 * Forwards each result to the intro stop callback: whatever code or data arrives, it schedules
 * ReminderIntroActivity's shared stop callback on the owner's scheduler.
 */
package com.miritec.android.reminders;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class IntroStopReceiver extends ResultReceiver {
  final IntroStopCallback owner;
  
  IntroStopReceiver(final IntroStopCallback introStopCallback, Handler handler) {
    super(handler);
    owner = introStopCallback;
  }
  
  @Override
  protected void onReceiveResult(final int resultCode, final Bundle resultData) {
    owner.scheduler.schedule(ReminderIntroActivity.sharedStopCallback);
  }
}
