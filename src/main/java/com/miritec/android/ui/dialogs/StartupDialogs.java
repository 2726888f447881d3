package com.miritec.android.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.miritec.android.R;
import com.miritec.utils360.DialogQueue;

/**
 * The dialogs due at the start of the map: when location services are off, the user is asked to
 * turn them on, since the circle can't see where the user is.
 */
public class StartupDialogs {

	/**
	 * Null when nothing is due.
	 */
	public static DialogQueue.Item create(final Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return null;
		}
		return new DialogQueue.Item() {
			@Override
			public void show(DialogQueue queue) {
				queue.show(new AlertDialog.Builder(activity)
						.setTitle(R.string.location_off_title)
						.setMessage(R.string.location_off_message)
						.setNegativeButton(R.string.no_thanks, null)
						.setPositiveButton(R.string.location_off_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
						.create());
			}
		};
	}
}
