/*
 * Turns the result of an invite resend into a long toast shown on the owning fragment's activity,
 * using the given handler for delivery.
 */
package com.miritec.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.miritec.android.R;

class ResendInviteResultReceiver extends ResultReceiver {
   final AvatarBarFragment fragment;

   ResendInviteResultReceiver(AvatarBarFragment fragment, Handler handler) {
      super(handler);
      this.fragment = fragment;
   }

   @Override
   protected void onReceiveResult(int resultCode, Bundle resultData) {
      String message;
      // Result code 1 shows the invite-resent message. Any other code shows the server's message
      // from the result bundle, or the generic server failure text when none is given.
      if(resultCode != 1) {
         message = resultData.getString(".CustomIntent.EXTRA_MESSAGE");
         if(message == null) {
            message = this.fragment.mActivity.getString(R.string.server_fail_message);
         }
      } else {
         message = this.fragment.mActivity.getString(R.string.invite_resent);
      }

      Toast.makeText(this.fragment.mActivity, message, Toast.LENGTH_LONG).show();
   }
}
