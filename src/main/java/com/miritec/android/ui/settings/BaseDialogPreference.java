package com.miritec.android.ui.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Base of the settings rows that open a dialog (log out, tracking frequency).
 */
public class BaseDialogPreference extends DialogPreference {

	public BaseDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
