/*
 * Shows an indeterminate please-wait dialog. Whether it can be cancelled comes from the argument
 * stored by newInstance, so that setting survives recreation.
 */
package com.miritec.android.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.miritec.android.R;

/**
 * A spinning progress dialog with a "please wait" message.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String ARG_CANCELABLE = "ARG_CANCELABLE";

	public static ProgressDialogFragment newInstance(boolean cancelable) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_CANCELABLE, cancelable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE);
		// Set on the fragment, which DialogFragment applies to the dialog. Touching outside closes
		// it only when it is cancelable as well.
		setCancelable(cancelable);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.please_wait));
		dialog.setCanceledOnTouchOutside(cancelable);
		return dialog;
	}
}
