/*
 * List preference whose dialog has no Cancel button.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CrimeListPreferenceDialog extends ListPreference {

	public CrimeListPreferenceDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override 
	protected void onPrepareDialogBuilder (AlertDialog.Builder builder)  {
	    super.onPrepareDialogBuilder(builder);
	    // A null label and listener remove the negative button added by super.
	    builder.setNegativeButton(null, null);
	  }

}
