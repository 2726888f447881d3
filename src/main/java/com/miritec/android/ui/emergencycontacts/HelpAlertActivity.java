/*
 * A confirmation screen for a help alert. The send button reads the active circle id at tap time,
 * starts PanicService with an intent built for that circle, logs the "help-alert-sent" event,
 * shows a long toast and finishes. The cancel button only finishes. The alert itself is left to
 * the service, so the screen can close right away.
 */
package com.miritec.android.ui.emergencycontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.services.PanicService;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Analytics;

/**
 * Asks before sending a help alert to the active circle; sending hands it to PanicService.
 */
public class HelpAlertActivity extends NewBaseFragmentActivity {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, HelpAlertActivity.class));
	}

	@Override
	public int getLayout() {
		return R.layout.help_alert_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.help_alert_title);
		findViewById(R.id.send_help_alert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read when the button is tapped, so the alert goes to whichever circle is active
				// at that moment.
				String circleId = CircleManager.getInstance(HelpAlertActivity.this).getActiveCircleId();
				startService(PanicService.createPanicIntent(HelpAlertActivity.this, circleId));
				Analytics.logEvent("help-alert-sent");
				Toast.makeText(HelpAlertActivity.this, R.string.help_alert_sent, Toast.LENGTH_LONG).show();
				// Closing here returns the user to the screen they came from while the service
				// carries on.
				finish();
			}
		});
		findViewById(R.id.cancel_help_alert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
