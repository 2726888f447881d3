/*
 * Lists deletion reasons as radio buttons in random order, with "Other" always last. It refuses to
 * go on until one is chosen, then asks for confirmation in a dialog. On confirmation,
 * DeleteAccountTask runs with the chosen button's text. Success restarts the app at one of two
 * intro screens and closes the current activity; an ApiException is shown as a toast.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.UserManager;
import com.miritec.android.fue.LoginScreens.FueHelper;
import com.miritec.android.fue.LoginScreens.FueIntroActivity;
import com.miritec.android.partner.YahooJapanManager;
import com.miritec.android.services.UserService;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Confirmation screen for deleting the account.
 * The user picks a reason and confirms the deletion in a dialog.
 */
public class ConfirmDeleteAccountFragment extends Life360Fragment {
	
	/**
	 * Filled in onCreateView; the button handler reads the checked id from it.
	 */
	RadioGroup radioGroup;
	/**
	 * A new task is created on each confirmation, because an AsyncTask can run only once.
	 */
	DeleteAccountTask deleteAccountTask;
	
	/**
	 * Deletes the account with the chosen reason and the local data, unlinks the partner account
	 * if it is linked, and logs out. Only ApiException is caught, and it is passed to onComplete.
	 */
	private static class DeleteAccountTask extends DialogAsyncTask<String, Void, Exception> {
		final ConfirmDeleteAccountFragment fragment;
		public DeleteAccountTask(ConfirmDeleteAccountFragment fragment) {
			super(fragment.mActivity, fragment.getString(R.string.delete_account_progress));
			this.fragment = fragment;
		}

		@Override
		protected Exception doInBackground(String... params) {
			try {
				// Delete the local data
				UserManager.deleteLocalData(fragment.mActivity, params[0]);
				// The partner link flag is cleared only when it is currently set.
				if(YahooJapanManager.isLinked(fragment.mActivity)) {
					YahooJapanManager.setLinked(fragment.mActivity, false);
				}
				Analytics.logEvent("settings-account-delete-done");
				UserService.logout(fragment.mActivity);
				return null;
			} catch (ApiException e) {
				return e;
			}
		}

		@Override
		protected void onComplete(Exception result) {
			if (result == null) {
				// Since we've deleted the account, restart the app
				if(!FueHelper.isFueEnabled()) {
				    OnboardingIntroActivity.start(fragment.mActivity);
				} else {
				    FueIntroActivity.start(fragment.mActivity);
				}
				// Finishing the current activity stops Back from returning to the settings of the
				// deleted account.
				fragment.mActivity.finish();
			} else {
				Toast toast = Toast.makeText(fragment.mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG);
                toast.show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Analytics.logEvent("settings-account-delete-feedback");
		View mView = inflater.inflate(R.layout.settings_confirm_delete_account, null);
		
		//Generate a list of reasons and shuffle them
		List<String>reasonList = new ArrayList<String>();
		for(int s: reasonArray) {
			reasonList.add(getString(s));
		}
		// The shuffle runs each time the view is created; "Other" is added afterwards, so it stays
		// last.
		Collections.shuffle(reasonList);

		radioGroup = (RadioGroup) mView.findViewById(R.id.delete_account_reasons);
		
		//Add the reasons to views
		for (String reason : reasonList) {
			// The buttons get no explicit id. RadioGroup assigns one to any child added without an
			// id, and getCheckedRadioButtonId relies on that.
			RadioButton rb1 = new RadioButton(mActivity);
			rb1.setText(reason);
			radioGroup.addView(rb1);
		}
		
		//Add the "Other" option
		RadioButton rb2 = new RadioButton(mActivity);
		rb2.setText(getString(R.string.delete_account_reason_other));
		radioGroup.addView(rb2);
		
		//Handler for when the user clicks on the "Delete my account" button
		mView.findViewById(R.id.delete_account_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedId = radioGroup.getCheckedRadioButtonId();

				// -1 means no button is checked; a toast then asks for a reason.
				if (selectedId != -1) {
					//A reason was selected
					RadioButton selectedRadioButton = (RadioButton) radioGroup.findViewById(selectedId);
					// The displayed, localized text is sent, so the shuffled order does not affect
					// the value.
					final String reason = selectedRadioButton.getText().toString();
					
					AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
					alert.setTitle(getString(R.string.delete_account_confirm_title));
					alert.setMessage(getString(R.string.delete_account_confirm_message));

					alert.setPositiveButton(getString(R.string.delete_account_confirm_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirm deletion
							deleteAccountTask = new DeleteAccountTask(ConfirmDeleteAccountFragment.this);
							deleteAccountTask.execute(reason);

						}
					});

					// A null listener means Cancel only dismisses the dialog.
					alert.setNegativeButton(getString(R.string.delete_account_cancel), null);
					alert.show();
					// This is logged when the dialog is shown, before the user confirms.
					Analytics.logEvent("account-settings-delete");

				} else {
					Toast.makeText(mActivity, getString(R.string.delete_account_choose_reason), Toast.LENGTH_LONG).show();
				}

			}
		});
		
		return mView;
	}

	/**
	 * A field initializer, so it is set before onCreateView reads it.
	 */
	private int[]reasonArray = new int[] {
			R.string.delete_account_reason_app_unused,
			R.string.delete_account_reason_no_family,
			R.string.delete_account_reason_privacy,
			R.string.delete_account_reason_battery,
			R.string.delete_account_reason_location
	};

	@Override
	protected void invalidateData(Intent intent) {
		
	}
	
	@Override
	protected String[] getActionListenerList() {
		return new String[] {
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().setTitle(getString(R.string.delete_account_screen_title));
	}
}
