/*
 * Runs background work behind an optional indeterminate progress dialog and passes the result to
 * the subclass's onComplete on the main thread. The dialog is shown in onPreExecute only when a
 * message was given and the context is an Activity that isn't finishing. Cancelling the dialog
 * cancels the task. onPostExecute and onCancelled both dismiss the dialog, and a cancelled task
 * gets onCancelled instead of onPostExecute, so it never reaches onComplete.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog with its message while it runs (none without a
 * message) and hands its result to onComplete on the main thread.
 */
public abstract class DialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final Context mContext;
	private final String mMessage;
	private final boolean mCancelable;
	private ProgressDialog mDialog;

	public DialogAsyncTask(Context context) {
		// With a null message onPreExecute shows no dialog, so this constructor gives a plain
		// task.
		this(context, null, true);
	}

	public DialogAsyncTask(Context context, int messageId) {
		// The string resource is resolved here, at construction, so the context must already be
		// usable.
		this(context, context.getString(messageId), true);
	}

	public DialogAsyncTask(Context context, String message) {
		this(context, message, true);
	}

	public DialogAsyncTask(Context context, String message, boolean cancelable) {
		mContext = context;
		mMessage = message;
		mCancelable = cancelable;
	}

	protected abstract void onComplete(Result result);

	@Override
	protected void onPreExecute() {
		// Only a live Activity can host a dialog window, so a non-Activity context or a finishing
		// Activity gets no dialog.
		if (mMessage != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
			mDialog = ProgressDialog.show(mContext, null, mMessage, true, mCancelable,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Passing true interrupts the thread running doInBackground, and
							// onCancelled then dismisses the dialog.
							cancel(true);
						}
					});
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		dismissDialog();
		onComplete(result);
	}

	@Override
	protected void onCancelled() {
		dismissDialog();
	}

	private void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// The field is cleared even when the dialog wasn't showing, so a second dismissDialog call
		// does nothing.
		mDialog = null;
	}
}
