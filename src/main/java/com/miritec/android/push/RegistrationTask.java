/*
 * Runs push registration off the main thread: the push client registers with the sender id from
 * resources, and the returned token goes to UserService. An IOException is only logged, so nothing
 * here retries the registration.
 */
package com.miritec.android.push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.miritec.android.R;
import com.miritec.android.services.UserService;
import com.miritec.android.utils.Logger;

import java.io.IOException;

/**
 * Registers the device for push messages and hands the token to UserService, which registers it
 * with the server.
 */
class RegistrationTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    RegistrationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // register blocks on the network, which is why it runs in doInBackground; the token is
            // handed on only when it returns without throwing.
            String token = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.push_sender_id));
            UserService.startService(context, token);
        } catch (IOException e) {
            Logger.warn("GcmBroadcastReceiver", "push registration failed: " + e);
        }
        return null;
    }
}
