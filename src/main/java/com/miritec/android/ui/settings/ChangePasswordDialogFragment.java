/*
 * Shows a dialog where the user changes their password by typing the current and new one, with a
 * checkbox that unmasks both fields and a link that opens password recovery. onCreateDialog builds
 * the AlertDialog from createView, and onResume then attaches the real Save handler to the shown
 * button. That handler checks both fields and starts ChangePasswordTask with the user id and both
 * passwords. The task sends them off the main thread and reports the outcome as a toast after the
 * dialog is gone.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.network.api.requests.ApiRequest;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.account.ForgotPasswordActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "ChangePasswordDialogFragment";

    /**
     * Filled by createView and read by the checkbox listener and the Save handler, so
     * onCreateDialog must have run before onResume attaches that handler.
     */
    EditText mPasswordCurrentEdit;
    EditText mPasswordNewEdit;

    private View createView() {

        final FragmentActivity activity = getActivity();
        // A null root is passed because AlertDialog.Builder.setView supplies the container.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null);

        mPasswordCurrentEdit = (EditText)view.findViewById(R.id.password_current);
        mPasswordNewEdit = (EditText)view.findViewById(R.id.password_new);

        CheckBox showPasswordCheck = (CheckBox) view.findViewById(R.id.show_dialog_passwords_checkbox);
        showPasswordCheck.setChecked(false);

        showPasswordCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checked removes the PASSWORD variation so the text shows in plain form,
                        // and unchecked adds it back; both fields get the same type, so they are
                        // always masked or unmasked together.
                        int inputType = isChecked ? InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_NORMAL
                                : InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_NORMAL
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        mPasswordNewEdit.setInputType(inputType);
                        mPasswordNewEdit.invalidate();

                        mPasswordCurrentEdit.setInputType(inputType);
                        mPasswordCurrentEdit.invalidate();
                    }
                });

        TextView forgotPasswordTextView = (TextView) view.findViewById(R.id.forgot_password_text);
        // Wraps the label's existing text in <u> so Html.fromHtml renders it underlined, like a
        // link.
        forgotPasswordTextView.setText(Html.fromHtml("<u>" + forgotPasswordTextView.getText() + "</u>"));
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                FamilyMember familyMember = CircleManager.getInstance(activity).getCurrentMember();
                // A member with no login email is sent to recovery by phone, as the national
                // number in string form plus the country code; otherwise recovery uses the email.
                if (TextUtils.isEmpty(familyMember.loginEmail)) {
                    ForgotPasswordActivity.start(getActivity(), String.valueOf(familyMember.getPhoneNumber().getNationalNumber()), familyMember.getPhoneNumber().getCountryCode());
                } else {
                    ForgotPasswordActivity.start(getActivity(), familyMember.loginEmail);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackEvent("settings-account-changepw");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The Save button gets a null listener here because its real handler is attached in
        // onResume.
        Dialog dlg = new AlertDialog.Builder(getActivity())
                .setView(createView())
                .setTitle(R.string.change_password_title)
                .setPositiveButton(R.string.dlg_btn_save, null) // put click listener on the button later when we have the dialog showing
                .setNegativeButton(R.string.dlg_btn_cancel, null)
                .setInverseBackgroundForced(true)
                .create();

        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();

        // overriding the click handler for the positive button
        AlertDialog dialog = (AlertDialog) getDialog();
        // getButton only returns the button once the dialog is shown, which DialogFragment does in
        // onStart, before onResume. Setting the Button's own listener bypasses AlertDialog's
        // dismiss-on-click, so an empty field shows a toast and leaves the dialog open, and
        // dismiss runs only when the task is started.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentActivity activity = getActivity();

                String currentPassword = mPasswordCurrentEdit.getText().toString();
                String password = mPasswordNewEdit.getText().toString();

                if (TextUtils.isEmpty(currentPassword)) {
                    Toast.makeText(activity, R.string.error_enter_current_password, Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(activity, R.string.error_enter_password, Toast.LENGTH_LONG).show();
                } else {
                    // Arguments go in the order user id, current password, new password, and
                    // doInBackground reads indices 1 and 2. The task is built before dismiss() so
                    // that its constructor can still reach the activity.
                    new ChangePasswordDialogFragment.ChangePasswordTask(ChangePasswordDialogFragment.this).execute(UserManager.getInstance(activity).getUserId(), currentPassword, password);
                    KeyboardUtils.hideKeyboard(activity, mPasswordCurrentEdit.getWindowToken()); // hide keyboard
                    dismiss();
                }
            }
        });
    }

    /**
     * Returns the failure instead of throwing it, so that onPostExecute on the main thread can
     * pick the toast text; a null result means success.
     */
    class ChangePasswordTask extends AsyncTask<String, Void, Exception> {

        private Context aContext;

        public ChangePasswordTask(ChangePasswordDialogFragment f) {
            super();
            // Keeps the application context because the dialog is dismissed right after execute,
            // and onPostExecute still needs a context for strings and the toast.
            aContext = f.getActivity().getApplicationContext();
        }

        @Override
        protected Exception doInBackground(String... params) {
            String currentPassword = params[1];
            String newPassword = params[2];

            Map<String, String> authRequest = new HashMap<String, String>();
            // The request body carries the new password as "password" and the current one as
            // "oldPassword".
            authRequest.put("password", newPassword);
            authRequest.put("oldPassword", currentPassword);
            try {
                new ApiRequest(aContext).send(authRequest);
            } catch (ApiException e) {
                Logger.error(LOG_TAG, "Unable to update password", e);
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            String msg;
            if (exception != null) {
                msg = exception.getMessage();
                // The exception's own message is preferred, and a null or empty message falls back
                // to the generic change-password error.
                if (TextUtils.isEmpty(msg)) {
                    msg = aContext.getString(R.string.error_change_password);
                }
            } else {
                msg = aContext.getString(R.string.dlg_msg_password_changed);
            }
            Toast.makeText(aContext, msg, Toast.LENGTH_LONG).show();
        }
    }
}
