/*
 * Shows a dialog with two radio buttons for choosing metric or imperial distance units. The stored
 * preference is read once when the dialog is built and decides which button starts checked.
 * Tapping a button saves that unit only when it differs from the value read at creation, then
 * dismisses the dialog.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;

import com.miritec.android.R;
import com.miritec.android.models.gson.User.UnitOfMeasure;
import com.miritec.android.utils.DistanceUnitPreferences;

public class DistancePreferenceDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Activity context = getActivity();
		final Context appcontext = context.getApplicationContext();

		// Create custom dialog object
		final Dialog dialog = new Dialog(context);
		// Inflate the dialog layout
		View contentView = View.inflate(context, R.layout.distance_preference_dialog, null);
		dialog.setContentView(contentView);

		dialog.setTitle(R.string.your_preferred_units);

		final RadioButton metric = (RadioButton) contentView.findViewById(R.id.distancePreferenceMetric);
		final RadioButton imperial = (RadioButton) contentView.findViewById(R.id.distancePreferenceImperial);

		final UnitOfMeasure currentDP = DistanceUnitPreferences.getUnitOfMeasure(appcontext);
		// Any value other than METRIC, including null, is shown as imperial.
		if(currentDP != UnitOfMeasure.METRIC){
			metric.setChecked(false);
			imperial.setChecked(true);
		}else{
			metric.setChecked(true);
			imperial.setChecked(false);
		}

		metric.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				// Compares against the value captured at creation, so if METRIC was already
				// stored, tapping metric writes nothing and only dismisses.
				if (currentDP != UnitOfMeasure.METRIC) {
					final UnitOfMeasure selectedUnits = UnitOfMeasure.METRIC;
					DistanceUnitPreferences.setUnitOfMeasure(appcontext, selectedUnits);

				}
				DistancePreferenceDialog.this.dismiss();
			}
		});

		imperial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null stored value also differs from IMPERIAL, so in that case tapping imperial
				// writes it.
				if (currentDP != UnitOfMeasure.IMPERIAL) {
					final UnitOfMeasure selectedUnits = UnitOfMeasure.IMPERIAL;
					DistanceUnitPreferences.setUnitOfMeasure(appcontext, selectedUnits);

				}
				DistancePreferenceDialog.this.dismiss();
			}
		});
		
		return dialog;
	}
}
