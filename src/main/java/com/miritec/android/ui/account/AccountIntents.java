/*
 * Builds the intents that open the add-member form inside MainFragmentActivity, and runs that
 * form. The circle id travels in the fragment arguments. The button handler checks the fields and
 * starts AddMemberTask, which sends the invite off the main thread. On success the task asks
 * UpdateService for a circle refresh, shows a toast and closes the screen. A failure only toasts
 * the exception's message and leaves the form open for another try.
 */
package com.miritec.android.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.Invite;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.base.MainFragmentActivity;

/**
 * Adds a member to a circle: the name and an email or phone number of the person invited. The
 * screen is this fragment in MainFragmentActivity, for the circle in its arguments.
 */
public class AccountIntents extends Life360Fragment {
    private static final String ARG_CIRCLE_ID = "circleId";

    /**
     * The returned bundle becomes the fragment's arguments, and the button handler in onCreateView
     * reads the circle id back from it under ARG_CIRCLE_ID.
     */
    public static Bundle createArgs(String circleId) {
        Bundle args = new Bundle();
        args.putString(ARG_CIRCLE_ID, circleId);
        return args;
    }

    public static Intent createIntent(Context context, String circleId) {
        return MainFragmentActivity.createIntent(context, AccountIntents.class, createArgs(circleId));
    }

    /** Adds a member to the active circle. */
    public static void start(Activity activity) {
        // The active circle id is read once, here, so switching circles later doesn't change the
        // form that opens.
        startAddMember(activity, CircleManager.getInstance(activity).getActiveCircleId());
    }

    public static void startAddMember(Activity activity, String circleId) {
        activity.startActivity(createIntent(activity, circleId));
    }

    @Override
    protected String[] getActionListenerList() {
        // An empty list means the form listens for no actions, and invalidateData accordingly has
        // nothing to refresh.
        return new String[0];
    }

    @Override
    protected void invalidateData(Intent intent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_member, container, false);
        view.findViewById(R.id.add_member_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is trimmed, so a field holding only spaces counts as empty in the
                // check below.
                String name = ((EditText) view.findViewById(R.id.add_member_name)).getText().toString().trim();
                String email = ((EditText) view.findViewById(R.id.add_member_email)).getText().toString().trim();
                String phone = ((EditText) view.findViewById(R.id.add_member_phone)).getText().toString().trim();
                // A name is required, plus at least one way to reach the person. For example, name
                // "Ann" with only a phone passes, while "Ann" with both contact fields blank gets
                // the toast.
                if (TextUtils.isEmpty(name) || (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone))) {
                    Toast.makeText(mActivity, R.string.add_member_missing, Toast.LENGTH_LONG).show();
                    return;
                }
                // The varargs order (name, email, phone) must match the fields[0], fields[1] and
                // fields[2] indexes read in doInBackground.
                new AddMemberTask(getArguments().getString(ARG_CIRCLE_ID)).execute(name, email, phone);
            }
        });
        return view;
    }

    private class AddMemberTask extends AsyncTask<String, Void, Exception> {
        private final String mCircleId;
        /**
         * This field is initialised when the task is constructed, on the main thread while the
         * fragment is attached. The application context keeps the toasts in onPostExecute
         * independent of the activity's lifetime.
         */
        private final Context mContext = mActivity.getApplicationContext();

        AddMemberTask(String circleId) {
            mCircleId = circleId;
        }

        @Override
        protected Exception doInBackground(String... fields) {
            try {
                // The phone is taken as typed, with its country code, if any, inside it.
                Invite.sendAddMember(mContext, mCircleId, fields[0], fields[1], 0, fields[2], null);
                return null;
            } catch (Exception e) {
                // Any exception becomes the task's result instead of escaping the worker thread.
                // onPostExecute treats null as success.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) {
                Toast.makeText(mContext, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            // The refresh is requested only after the invite was sent without error.
            UpdateService.requestCircleUpdate(mContext);
            Toast.makeText(mContext, R.string.add_member_sent, Toast.LENGTH_LONG).show();
            // The form closes only on success. The failure branch above returns first, so the
            // entered fields are kept.
            finish();
        }
    }
}
