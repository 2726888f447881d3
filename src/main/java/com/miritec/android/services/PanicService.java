/*
 * Sends a panic alert for a circle off the main thread: createPanicIntent builds an intent for the
 * caller to start, and onHandleIntent hands its circle id to PanicManager.sendPanic.
 */
package com.miritec.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.managers.PanicManager;

public class PanicService extends IntentService {
  public PanicService() {
    super("PanicService");
  }

  public static Intent createPanicIntent(final Context context, final String circleId) {
    final Intent panicIntent = new Intent(context, PanicService.class);
    panicIntent.setAction(context.getPackageName() + ".CustomIntent.ACTION_PANIC");
    panicIntent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
    return panicIntent;
  }

  @Override
  public void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Intents with no action or a different action are ignored; the circle id is passed on as
      // is, even when absent.
      if (!TextUtils.isEmpty(action) && action.endsWith(".CustomIntent.ACTION_PANIC")) {
        PanicManager.sendPanic(this, intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID"));
      }
    }
  }
}
