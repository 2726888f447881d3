/*
 * Shows a busy state on one widget (a progress dialog, a disabled button or a visible progress
 * bar) when built, and undoes it when any result arrives. Each constructor sets only one of the
 * three weak references, and finished clears whichever one is still alive.
 */
package com.miritec.android.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import com.miritec.android.R;

import java.lang.ref.WeakReference;

/**
 * Views are held weakly so a pending result does not keep them alive; if one is collected,
 * finished does nothing for it.
 */
public class ProgressReceiver extends ResultReceiver {
    private WeakReference<ProgressDialog> mProgressDialog;
    private WeakReference<CompoundButton> mCompoundButton;
    private WeakReference<ProgressBar> mProgressBar;

    public ProgressReceiver(final Context context, final String message, boolean cancelable) {
        // new Handler() binds to the constructing thread's Looper, so results are delivered on
        // that thread and construction must happen on a thread with a Looper.
        super(new Handler());

        final ProgressDialog dialog = createProgressDialog(context, message, cancelable);
        dialog.show();
        mProgressDialog = new WeakReference<>(dialog);
    }

    public ProgressReceiver(CompoundButton button) {
        super(new Handler());
        button.setEnabled(false);
        mCompoundButton = new WeakReference<>(button);
    }

    public ProgressReceiver(ProgressBar progressbar) {
        super(new Handler());
        progressbar.setVisibility(View.VISIBLE);
        mProgressBar = new WeakReference<>(progressbar);
    }

    private ProgressDialog createProgressDialog(Context context, String msg, boolean cancelable) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // A null or empty message falls back to the default progress text.
        progressDialog.setMessage(TextUtils.isEmpty(msg) ?
                        context.getString(R.string.progress_default_message)
                        : msg
        );
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    protected void finished() {
        final CompoundButton button = mCompoundButton == null ? null : mCompoundButton.get();
        final ProgressDialog dialog = mProgressDialog == null ? null : mProgressDialog.get();
        final ProgressBar bar = mProgressBar == null ? null : mProgressBar.get();

        // Only one reference is set per instance, so this order only matters when none is left.
        if (button != null) {
            button.setEnabled(true);
        } else if (dialog != null) {
            dialog.dismiss();
        } else if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        finished();
    }
}
