/*
 * Shows a checklist of four setup steps for the active circle and lets the user open the screen of
 * each unfinished step. onCreateDialog derives the first three checks from the cached circle. The
 * click listener keeps a tap from changing a check and opens that step's screen instead.
 * onActivityResult checks a step when its screen returns RESULT_OK. When the dialog is shown
 * through a DialogQueue, dismissing it moves the queue on to its next item.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.utils360.DialogQueue;

/**
 * How far the active circle's setup has come: the circle, its family, its places, emergency
 * contacts. A step not done yet opens its screen, whose result marks it done.
 */
public class OnboardingProgressDialog extends DialogFragment implements DialogQueue.Item {
	/**
	 * Set only by show(DialogQueue). A dialog shown any other way leaves it null, and onDismiss
	 * then skips the queue.
	 */
	private DialogQueue mQueue;
	/** The steps: circle, family, places, emergency contacts. */
	private final boolean[] done = new boolean[4];

	public static OnboardingProgressDialog newInstance() {
		return new OnboardingProgressDialog();
	}

	@Override
	public void show(DialogQueue queue) {
		mQueue = queue;
		show(((FragmentActivity) queue.getActivity()).getSupportFragmentManager(), "OnboardingProgressDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Circle circle = CircleManager.getInstance(getActivity()).getActiveCircle();
		done[0] = circle != null;
		// The circle check is recomputed every time, but family and places use |=. A step already
		// marked done stays checked when onCreateDialog runs again on the same instance; for
		// example, a circle with one member keeps done[1] true if a result set it earlier.
		done[1] |= circle != null && circle.getMemberCount() > 1;
		done[2] |= circle != null && circle.getPlaces().size() > 0;
		String[] steps = {getString(R.string.onboarding_progress_circle), getString(R.string.onboarding_progress_family),
				getString(R.string.onboarding_progress_places), getString(R.string.onboarding_progress_contacts)};
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.onboarding_progress_title)
				.setMultiChoiceItems(steps, done, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// A tap opens a step not done yet; only the step's result marks it done.
						done[which] = !isChecked;
						((AlertDialog) dialog).getListView().setItemChecked(which, done[which]);
						// Step 0 has no screen. Steps 1 to 3 open theirs only while not done, each
						// passing its step index, which is the number onActivityResult expects as
						// the request code.
						if (which == 1 && !done[which]) {
							OnboardingAddFamilyOverviewActivity.startForResultFromFragment(OnboardingProgressDialog.this, 1, true, true);
						} else if (which == 2 && !done[which]) {
							OnboardingAddPlaceOverviewActivity.start(OnboardingProgressDialog.this, 2, true);
						} else if (which == 3 && !done[which]) {
							OnboardingAddEmergencyContactsActivity.startForResult(OnboardingProgressDialog.this, 3, 1, "onboarding-progress");
						}
					}
				})
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code doubles as the step index, so codes at or past the array length are
		// ignored. Nothing is updated once the dialog no longer exists.
		if (resultCode == Activity.RESULT_OK && requestCode < done.length && getDialog() != null) {
			done[requestCode] = true;
			((AlertDialog) getDialog()).getListView().setItemChecked(requestCode, true);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mQueue != null) {
			mQueue.showNext();
		}
	}
}
