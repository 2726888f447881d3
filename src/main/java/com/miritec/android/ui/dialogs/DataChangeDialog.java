/*
 * Shows a circle-change notice as one item of a DialogQueue. The queue calls show, which keeps the
 * queue and shows the fragment; dismissing the dialog asks the queue for its next item. The status
 * picks the message and is saved across recreation, and OK asks DataChangeManager to acknowledge.
 */
package com.miritec.android.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.R;
import com.miritec.android.managers.DataChangeManager;
import com.miritec.android.managers.DataChangeStatus;
import com.miritec.utils360.DialogQueue;

/**
 * Tells the user how their circles changed; OK marks the change as seen.
 */
public class DataChangeDialog extends DialogFragment implements DialogQueue.Item {
	private static final String STATE_STATUS = "status";
	/**
	 * Any status other than CIRCLE_REMOVED, including this default NO_CHANGE, shows the
	 * circle-added message.
	 */
	private DataChangeStatus mStatus = DataChangeStatus.NO_CHANGE;
	private DialogQueue mQueue;

	public void setStatus(DataChangeStatus status) {
		mStatus = status;
	}

	@Override
	public void show(DialogQueue queue) {
		mQueue = queue;
		// The queue's activity must be a FragmentActivity, or the cast throws.
		show(((FragmentActivity) queue.getActivity()).getSupportFragmentManager(), "DataChangeDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_STATUS) != null) {
			// A recreated fragment is built without setStatus, so the status comes back from the
			// saved state here.
			mStatus = (DataChangeStatus) savedInstanceState.getSerializable(STATE_STATUS);
		}
		int message = mStatus == DataChangeStatus.CIRCLE_REMOVED ? R.string.data_change_circle_removed
				: R.string.data_change_circle_added;
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.data_change_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataChangeManager.getInstance(getActivity()).acknowledge();
					}
				})
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_STATUS, mStatus);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// mQueue isn't saved, so after recreation it is null and no next item is shown.
		if (mQueue != null) {
			mQueue.showNext();
		}
	}
}
