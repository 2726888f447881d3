/*
 * Shows and edits one circle's alert settings: email, push and SMS checkboxes, plus a link to
 * place alerts for the same circle. start packs the circle into the arguments, onCreate reads it
 * back, and onResume starts a load task when no settings are held yet, then attaches the
 * listeners. Each toggle writes the new flag into the shared preferences object and runs a save
 * task that disables that checkbox until the server answers. The save task then redraws all three
 * checkboxes through updateUI. The preferences field is written from the tasks' background threads
 * and read on the UI thread, so it is the state shared by the whole screen.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.models.CirclesAlertPreferencesManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.premium.PremiumDialogs;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.Logger;

public class CirclePreferencesFragment extends com.miritec.android.ui.base.PreferenceFragment {
    /**
     * Used only by the save task when a resync after a failed save also fails.
     */
    private static final String LOG_TAG = "CirclePreferencesActivity";

    /**
     * Key under which start stores the circle and onCreate reads it back; both sides must use the
     * same key.
     */
    public static final String EXTRA_CIRCLE = "com.miritec.ui.EXTRA_CIRCLE";
    /**
     * These keys must match the keys in the circle_preferences XML, because findPreference results
     * are cast and dereferenced without null checks.
     */
    public static final String PREF_EMAIL = "pref_alert_email";
    public static final String PREF_PUSH = "pref_alert_push";
    public static final String PREF_SMS = "pref_alert_sms";
    public static final String PREF_PLACES = "pref_places";

    /**
     * Null until a load or save task assigns the result from the API; updateUI does nothing while
     * it is null.
     */
    CirclesAlertPreferencesManager preferences;
    /**
     * Read from the arguments in onCreate; onResume and both tasks dereference it, so the screen
     * needs a circle passed through start.
     */
    Circle mCircle;

    public static void start(Context context, Circle circle) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CIRCLE, circle);
        start(context, CirclePreferencesFragment.class, args);
    }

    /**
     * setChecked does not call the OnPreferenceChangeListener, so redrawing from server values
     * never triggers another save.
     */
    final void updateUI() {
        if (preferences != null) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(PREF_EMAIL);
            pref.setChecked(preferences.sendEmail);

            pref = (CheckBoxPreference) findPreference(PREF_PUSH);
            pref.setChecked(preferences.sendPush);

            pref = (CheckBoxPreference) findPreference(PREF_SMS);
            pref.setChecked(preferences.sendSMS);
        }
    }

    /**
     * Kept so that repeated onResume calls do not start a second load while one is still running.
     */
    private LoadCirclePreferences loadPreferences;

	@Override
	protected void invalidateData(Intent intent) {
	}
	
	@Override
	protected String[] getActionListenerList() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.logEvent("settings-alert-pick");
        addPreferencesFromResource(R.xml.circle_preferences);
        
        Bundle args = getArguments();
		if(args != null) {
			// Without arguments mCircle stays null.
			mCircle = args.getParcelable(EXTRA_CIRCLE);
		}
    }

	@Override 
	public void onResume() {
    	super.onResume();

        mActivity.getSupportActionBar().setTitle(String.format(getString(R.string.circle_alerts_title_format), mCircle.getName()));
        if (this.preferences == null)
        {
            // A new task is built each time because an AsyncTask runs only once; a PENDING or
            // FINISHED task is replaced, and only a RUNNING one is left alone.
            if (this.loadPreferences == null || this.loadPreferences.getStatus() != AsyncTask.Status.RUNNING) {
                this.loadPreferences = new LoadCirclePreferences(this);
                this.loadPreferences.execute(mCircle.getId());
            }
        }

        // Email alerts toggle
        CheckBoxPreference prefEmail = (CheckBoxPreference) findPreference(PREF_EMAIL);
        prefEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A CheckBoxPreference always passes its new state as a Boolean.
                Boolean setting = (Boolean) newValue;
                preferences.sendEmail = setting;
                if (!setting)
                {
                    Analytics.logEvent("settings-alert-pick-email-off");
                }
                else
                {
                    Analytics.logEvent("settings-alert-pick-email-on");
                }
                new SaveCirclePreferences(CirclePreferencesFragment.this, PREF_EMAIL, "email", setting.booleanValue()).execute();
                // Returning true lets the checkbox show the new state at once; the save task later
                // overwrites it with the server's value.
                return true;
            }
        });
        
        // Push alerts toggle
        CheckBoxPreference prefPush = (CheckBoxPreference) findPreference(PREF_PUSH);
        prefPush.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean setting = (Boolean) newValue;
                preferences.sendPush = setting;
                if (!setting)
                {
                    Analytics.logEvent("settings-alert-pick-push-off");
                }
                else
                {
                    Analytics.logEvent("settings-alert-pick-push-on");
                }
                new SaveCirclePreferences(CirclePreferencesFragment.this, PREF_PUSH, "push", setting).execute();
                return true;
            }
        });
        
        // SMS alerts toggle (only changeable in premium circles)
        CheckBoxPreference prefSms = (CheckBoxPreference) findPreference(PREF_SMS);
        prefSms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean setting = (Boolean) newValue;
            	boolean valid = true;
                // For a non-premium circle, nothing is saved and false is returned, so the
                // checkbox keeps its old state while the premium dialog is shown.
                if (!mCircle.isPremium()) {
                	valid = false;
                	Analytics.logEvent("sms-premium-show");
                	PremiumDialogs.create(mActivity).show();
                }
                else
                {
                	preferences.sendSMS = setting;
                    if (!setting)
                    {
                        Analytics.logEvent("settings-alert-pick-sms-off");
                    }
                    else
                    {
                        Analytics.logEvent("settings-alert-pick-sms-on");
                    }            	
                	new SaveCirclePreferences(CirclePreferencesFragment.this, PREF_SMS, "sms", setting).execute();
                }
                return valid;
            }
        });

        Preference placesPreference = (Preference) findPreference(PREF_PLACES);
        placesPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the place alert settings, keyed by the same circle id used for
                        // loading and saving.
                        PlaceAlertsSettingsFragment.start(
                                mActivity, mCircle.getId());
                        return true;
                    }
                });

	}
	
	 /**
	  * Fetches the circle's alert settings in the background and returns the ApiException, or null
	  * on success; the progress dialog comes from DialogAsyncTask.
	  */
	 static class LoadCirclePreferences extends DialogAsyncTask<String, Void, Exception>
	    {
	        final CirclePreferencesFragment fragment;

	        public LoadCirclePreferences(CirclePreferencesFragment fragment) {
	            super(fragment.mActivity, R.string.circle_preferences_loading);
	            this.fragment = fragment;
	        }

	        protected Exception doInBackground(String... params) {
	            try {
	                // Assigned from the background thread; onComplete then reads it on the UI
	                // thread.
	                fragment.preferences = CirclesAlertPreferencesManager.getFromApi(fragment.mActivity, params[0]);
	                return null;
	            } catch (ApiException e) {
	                return e;
	            }
	        }

	        /**
	         * There are three outcomes. Settings present with no error lead to a redraw. Settings
	         * present together with an error (left from an earlier task) show a toast and close
	         * the screen. No settings lead to closing, with a toast only if an exception was
	         * returned, so a null result with no exception closes silently.
	         */
	        protected void onComplete(Exception result) {
	            if (fragment.preferences != null) {
	                if (result != null)
	                {
	                    Toast.makeText(fragment.mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	                    fragment.finish();
	                }
	                else
	                {
	                	fragment.updateUI();
	                }
	            }
	            else
	            {
	            	if (result != null)
	            	{
	            	    Toast.makeText(fragment.mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	            	}
	            	fragment.finish();
	            }
	        }
	    }

	    /**
	     * Saves one alert flag, then redraws and re-enables its checkbox.
	     */
	    static class SaveCirclePreferences extends AsyncTask<Void, Void, Exception>
	    {
	        private boolean value;
	        /**
	         * prefKey names the checkbox to lock; prefParam is the setting name sent to the API,
	         * such as "email".
	         */
	        private String prefKey;
	        private String prefParam;

	        final CirclePreferencesFragment fragment;

	        public SaveCirclePreferences(CirclePreferencesFragment fragment, String prefKey, String prefParam, boolean value) {
				super();
	            this.fragment = fragment;
	            this.prefKey = prefKey;
	            this.prefParam = prefParam;
	            this.value = value;
			}
	        
	        @Override
	        protected void onPreExecute() {
	        	super.onPreExecute();
	        	// Locks this checkbox so it cannot be toggled again before the save completes;
	        	// onPostExecute unlocks it.
	        	fragment.findPreference(prefKey).setEnabled(false);
	        }

	        protected Exception doInBackground(Void... params) {
	            try {
	                // The server's answer replaces the whole local object, including the two flags
	                // not being changed.
	                fragment.preferences
	                        = CirclesAlertPreferencesManager.saveToApi(fragment.mActivity,
	                        			fragment.mCircle.getId(),
	                        			prefParam,
	                        			value);
	                return null;
	            } catch (ApiException e) {
	                // If failed, try to get the current settings again
	                try {
	                    // Reloads on failure so that updateUI shows the server state again. If the
	                    // reload fails too, the local object keeps the value the user just
	                    // toggled.
	                    fragment.preferences = CirclesAlertPreferencesManager.getFromApi(fragment.mActivity, fragment.mCircle.getId());
	                } catch (ApiException ex) {
	                    Logger.error(LOG_TAG, "Could not resync with platform", e);
	                }
	                // The save error is returned whether or not the reload worked, so the user
	                // always sees why the save failed.
	                return e;
	            }
	        }

	        @Override
			protected void onPostExecute(Exception result) {
	        	if (result != null)
	            {
	                Toast.makeText(fragment.mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	            }
	        	// Redraw first, so a failed save with a successful reload rolls the checkbox back
	        	// before it is enabled again.
	        	fragment.updateUI();
	        	fragment.findPreference(prefKey).setEnabled(true);
			}
	    }
}
