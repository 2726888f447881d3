/*
 * Builds the profile settings screen from an XML preference resource and wires two of its
 * preferences. Clicking the profile link opens the member dialog for the current user in the
 * active circle. Changing the logout preference starts a background logout task that shows a
 * progress dialog. The task is kept in a field, so a fragment instance starts it at most once.
 * When it completes, it opens an onboarding or intro screen if the fragment is still resumed and
 * the task was not cancelled, and it finishes the host activity either way.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.fue.LoginScreens.FueHelper;
import com.miritec.android.fue.LoginScreens.FueIntroActivity;
import com.miritec.android.services.UserService;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.base.PreferenceFragment;
import com.miritec.android.ui.members.CircleMemberDialog;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.utils.Analytics;

/**
 * SettingsFragment manages preferences for a user.
 *
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Set on the first logout change and never cleared, so it also guards against starting a
     * second logout.
     */
    LogoutAsync logoutAsync;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add preferences
        addPreferencesFromResource(R.xml.preference_headers_profile);

        // Profile Link
        Preference pref = findPreference("profile_link");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The new member view dialog.
                CircleMemberDialog.show(mActivity, CircleManager.getInstance(mActivity).getActiveCircle(),
                        UserManager.getInstance(mActivity).getUser(), false);
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Logout
        pref = findPreference("logout");
        // Logout reacts to a value change rather than a click, and returning true lets the
        // preference keep the new value.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // start the logout task only once
                if (logoutAsync == null) {
                    logoutAsync = new LogoutAsync(mActivity);
                    logoutAsync.execute();
                }
                return true;
            }
        });
    }

    @Override
    protected String[] getActionListenerList() {
        return null;
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Does this even make sense here?
    }

    public static void start(Context context) {
        start(context, SettingsFragment.class, null);
    }

    class LogoutAsync extends DialogAsyncTask<Void, Void, Void> {

        LogoutAsync(Context context) {
            // The progress message comes from a string resource and is shown while the logout
            // runs.
            super(context, context.getString(R.string.logging_out_progress), false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, and the task has no result, so it returns null.
            UserService.logout(mActivity);
            return null;
        }

        @Override
        protected void onComplete(Void v) {
            // The next screen opens only while the fragment is resumed and the task was not
            // cancelled, but the activity is finished in every case.
            if (isResumed() && !isCancelled()) {
                SwrveManager.onLogout(mActivity.getApplicationContext());
                // FueHelper's flag picks which of the two entry flows the user lands on after
                // logging out.
                if (!FueHelper.isFueEnabled()) {
                    OnboardingIntroActivity.start(getActivity());
                }
                else {
                    FueIntroActivity.start(getActivity());
                }
            }
            // Close the parent activity
            mActivity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and the analytics event are refreshed on every resume, not only on creation.
        mActivity.getSupportActionBar().setTitle(getString(R.string.profile));
        Analytics.trackEvent("settings");
    }
}
