/*
 * Trampoline activity that a notification opens: it cancels the notification, logs an optional
 * analytics metric and then fires a wrapped PendingIntent, without showing any view.
 * createBoosterIntent packs the notification id, type, metric and target into extras; onCreate
 * acts only when id, type and target are all present.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.IntentTagger;

public class NotificationBoosterActivity extends Activity {

    private final static String EXTRA_INTENT_TO_START = "BOOSTER_INTENT_TO_START";
    private final static String EXTRA_NOTE_ID = "BOOSTER_NOTE_ID";
    private final static String EXTRA_NOTE_TYPE = "BOOSTER_NOTE_TYPE";
    private final static String EXTRA_METRIC = "BOOSTER_METRIC";

    /**
     * noteId and noteType must match the tag and id the notification was posted with, since
     * onCreate cancels by exactly that pair.
     */
    public static PendingIntent createBoosterIntent(Context context, String noteId, int noteType, PendingIntent pendingIntent, String metric) {
        Intent intent = new Intent(context, NotificationBoosterActivity.class);
        intent.putExtra(EXTRA_INTENT_TO_START, pendingIntent);
        intent.putExtra(EXTRA_NOTE_ID, noteId);
        intent.putExtra(EXTRA_NOTE_TYPE, noteType);
        if (!TextUtils.isEmpty(metric)) {
            intent.putExtra(EXTRA_METRIC, metric);
        }
        // Intents that differ only in extras are treated as the same PendingIntent, so a unique
        // action stops this call from matching an earlier booster created with the same request
        // code, 900, and reusing its old extras.
        intent.setAction((System.currentTimeMillis() + ""));
        // FLAG_ONE_SHOT lets the returned PendingIntent be sent only once.
        PendingIntent boosterIntent = PendingIntent.getActivity(context.getApplicationContext(), 900, intent, PendingIntent.FLAG_ONE_SHOT);
        return boosterIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only marks the activity to close; the rest of onCreate still runs.
        finish(); // no content view

        Bundle data = getIntent().getExtras();
        // If any of the three required extras is missing, nothing is cancelled, logged or started.
        if (data != null && data.containsKey(EXTRA_NOTE_TYPE) && data.containsKey(EXTRA_NOTE_ID) && data.containsKey(EXTRA_INTENT_TO_START)) {
            int noteType = data.getInt(EXTRA_NOTE_TYPE);
            String noteId = data.getString(EXTRA_NOTE_ID);

            // clear notification
            NotificationManager noteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by tag and id: the note id is the tag and the note type the numeric id.
            noteManager.cancel(noteId, noteType);

            String metric = data.getString(EXTRA_METRIC, null);
            if (!TextUtils.isEmpty(metric)) {
                Analytics.logEvent(metric);
            }

            // start pending intent
            PendingIntent pendingIntent = data.getParcelable(EXTRA_INTENT_TO_START);
            // A cancelled target PendingIntent is swallowed, so the tap then only clears the
            // notification and logs the metric.
            if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentTagger.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IntentTagger.onActivityStop();
    }
}
