/*
 * Gates account deletion behind a fresh credential check. Tapping the delete button sends partner
 * users to a partner sign-in screen and everyone else to a password prompt. A background task then
 * verifies the credentials against the current user's email, or phone number when the email is
 * empty. Partner info stored after a successful sign-in result makes the task use partner
 * verification instead of the typed password. A failed check reopens the prompt with its
 * bad-password note, success opens the confirmation screen, and an API error shows a toast.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.partner.YahooJapanManager;
import com.miritec.android.partner.YahooJapanManager.UserInfoFromPartner;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.onboarding.PartnerLoginActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.Logger;

public class DeleteAccountFragment extends Life360Fragment {

	/**
	 * Passed to startActivityForResult and matched in onActivityResult to recognise the partner
	 * sign-in result.
	 */
	private static int REQUEST_CODE_PARTNER_AUTH = 0;

	@Override
	protected String[] getActionListenerList() {
		return new String[0];
	}

	@Override
	protected void invalidateData(Intent msgIntent) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.pref_delete_account, null);
		Analytics.trackEvent("settings-account-delete");
		contentView.findViewById(R.id.delete_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				 * check if yahoo-japan user
				 */
				if (YahooJapanManager.isPartnerUser(mActivity)) {
					// Partner users re-authenticate through the partner sign-in screen rather than
					// a password; the outcome arrives in onActivityResult.
					Intent intent = new Intent(mActivity, PartnerLoginActivity.class);
					startActivityForResult(intent, REQUEST_CODE_PARTNER_AUTH);
				} else {
					// False keeps the bad-password note hidden on the first prompt.
					showPasswordConfirmationForDeletionDialog(false);
				}
			}
		});

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().setTitle(getString(R.string.delete_account));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a completed partner sign-in goes on; a cancelled one leaves any earlier partner
		// info unused.
		if (requestCode == REQUEST_CODE_PARTNER_AUTH && resultCode == Activity.RESULT_OK) {
			Logger.debug("DeleteAccountFragment", "resultCode " + resultCode + " intent " + intent);
			// Stored partner info steers the task into its partner-verification branch; if none is
			// returned, nothing further happens and the user stays on this screen.
			mUserInfoFromPartner = YahooJapanManager.getUserInfoFromPartner(mActivity);
			if (mUserInfoFromPartner != null) {
				// Runs with no arguments because the partner branch never reads params.
				new CheckPasswordForDeletionTask(this).execute();
			}
		}
	}

	/**
	 * Set only in onActivityResult and never cleared, so once non-null every later check from this
	 * fragment uses partner verification and ignores any typed password.
	 */
	UserInfoFromPartner mUserInfoFromPartner;

	/**
	 * isBadPassword is true when a previous check came back false, which makes the prompt show its
	 * bad-password note.
	 */
	final void showPasswordConfirmationForDeletionDialog(boolean isBadPassword) {
		// prompt user for password
		AlertDialog.Builder pwDialog = new AlertDialog.Builder(mActivity);
		pwDialog.setTitle(getString(R.string.enter_password));
		final View view = mActivity.getLayoutInflater().inflate(R.layout.pwd_confirmation_delete, null);
		if (isBadPassword) {
			view.findViewById(R.id.badPassword).setVisibility(View.VISIBLE);
		}
		pwDialog.setView(view);
		pwDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText et = (EditText) view.findViewById(R.id.password);
				String pw = et.getText().toString();
				// The text may be empty; it is passed unchanged to verification.
				new CheckPasswordForDeletionTask(DeleteAccountFragment.this).execute(pw);
			}
		});
		pwDialog.setNegativeButton(R.string.cancel, null);
		pwDialog.show();
		Analytics.trackEvent("settings-account-delete-pw");
	}

	/**
	 * A null result means the server call completed, and userAuthVerified then says whether the
	 * credentials matched; a non-null result is the ApiException that was thrown.
	 */
	static class CheckPasswordForDeletionTask extends DialogAsyncTask<String, Void, Exception> {

		final DeleteAccountFragment fragment;
		/**
		 * Written in doInBackground and read in onComplete; stays false when an ApiException
		 * occurs.
		 */
		boolean userAuthVerified = false;

		public CheckPasswordForDeletionTask(DeleteAccountFragment fragment) {
			super(fragment.mActivity, fragment.getString(R.string.verifying_credentials));
			this.fragment = fragment;
		}

		@Override
		protected Exception doInBackground(String... params) {
			String username = CircleManager.getInstance(fragment.mActivity).getCurrentUser().getEmail();
			// TextUtils.isEmpty treats both null and "" as missing, so users without an email are
			// identified by their E.164 phone number.
			if(TextUtils.isEmpty(username)){
				username = CircleManager.getInstance(fragment.mActivity).getCurrentUser().getE164PhoneNumberString();
			}

			try {
				// Partner info takes priority over any password in params.
				if (fragment.mUserInfoFromPartner != null) {
					userAuthVerified = UserManager.verifyPartnerCredentials(fragment.mActivity, username, fragment.mUserInfoFromPartner.partnerUserId, fragment.mUserInfoFromPartner.accessToken, fragment.mUserInfoFromPartner.refreshToken, fragment.mUserInfoFromPartner.tokenExpiry);
				} else {
					String password = params[0];
					userAuthVerified = UserManager.verifyPassword(fragment.mActivity, username, password);
				}
			} catch (ApiException e) {
				// Returned rather than thrown so onComplete can show its message; only
				// ApiException is caught here.
				return e;
			}
			return null;
		}

		@Override
		protected void onComplete(Exception ex) {
			if(ex == null){
				if (!userAuthVerified) {
					// Wrong credentials reopen the prompt with the bad-password note visible,
					// letting the user retry.
					fragment.showPasswordConfirmationForDeletionDialog(true);
				} else {
					DeleteAccountFragment.start(fragment.mActivity, ConfirmDeleteAccountFragment.class, null);
				}
			}else {
				String msg = ex.getMessage();
				// A null or empty exception message falls back to the generic network error text.
				if (TextUtils.isEmpty(msg)) {
					msg = fragment.getString(R.string.network_error);
				}
				Toast.makeText(fragment.mActivity, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
