package com.miritec.android.ui.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.utils360.DialogQueue;

/**
 * How far the active circle's setup has come: the circle, its family, its places.
 */
public class OnboardingProgressDialog extends DialogFragment implements DialogQueue.Item {
	private DialogQueue mQueue;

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
		boolean family = circle != null && circle.getMemberCount() > 1;
		boolean places = circle != null && circle.getPlaces() != null && circle.getPlaces().size() > 0;
		String message = step(circle != null, R.string.onboarding_progress_circle) + "\n"
				+ step(family, R.string.onboarding_progress_family) + "\n"
				+ step(places, R.string.onboarding_progress_places);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.onboarding_progress_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	private String step(boolean done, int textId) {
		return (done ? "\u2713 " : "\u2022 ") + getString(textId);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mQueue != null) {
			mQueue.showNext();
		}
	}
}
