/*
 * Shows the map layer settings: checkboxes for hospital, fire, police and offender layers, and a
 * list for crime duration. Each one is seeded from the signed-in user's record and pushes every
 * change to the server through its own AsyncTask. onCreate copies mUser's values into default
 * shared preferences and into the widgets. It then attaches listeners that log an analytics event
 * and start a task. Each task sends one form field off the main thread; on success it updates the
 * shared mUser and hands it to the user manager to save. On failure, onPostExecute puts the widget
 * back to the value held in mUser.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.communication.http.requests.UpdateSettingsRequest;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.base.PreferenceFragment;
import com.miritec.android.utils.AppUtils;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapOptionsFragment extends PreferenceFragment {

    /**
     * Only the warning in onCreate's catch uses this constant; the tasks and saveFailed pass the
     * same text as a literal.
     */
    private static final String LOG_TAG = "MapOptionsFragment";

    /**
     * These keys must match R.xml.map_options, because initUI looks preferences up by them, and
     * the crime task reads PREF_CRIME_TIME back from default shared preferences.
     */
    public final static String PREF_HOSPITAL = "pref_map_hospital";
    public final static String PREF_FIRE = "pref_map_fire";
    public final static String PREF_POLICE = "pref_map_police";
    public final static String PREF_OFFENDER = "pref_map_offender";
    public final static String PREF_CRIME_TIME = "pref_map_crime";

    private CheckBoxPreference hospitalPreference;
    private CheckBoxPreference firePreference;
    private CheckBoxPreference policePreference;
    private CheckBoxPreference offenderPreference;
    ListPreference crimePreference;

    /**
     * Shared with the nested tasks, which change its map flags from doInBackground and read them
     * again in onPostExecute to roll back.
     */
    User mUser;
	/**
	 * Used as the toast text when a failed request's exception carries no message.
	 */
	String mServerFailMessage;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.map_options);
        // Resolved here because saveFailed and the crime task build their message before checking
        // isAdded, and getString needs the fragment attached to an activity.
        mServerFailMessage=getString(R.string.server_fail_message);

        // Must run before the try block, which dereferences every preference field that initUI
        // sets.
        initUI();
        Analytics.trackEvent("settings-map");
        
        // A null user from getUser, or a key missing from the XML, raises NullPointerException
        // here; the rest of setup after the failing line is skipped and only a warning is logged.
        try {
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        	mUser = UserManager.getInstance(mActivity).getUser();
        	
        	// sync stored preferences with the user's settings
        	preferences.edit().putBoolean(PREF_HOSPITAL, mUser.getMapHospital()).commit();
        	preferences.edit().putBoolean(PREF_FIRE, mUser.getMapFire()).commit();
        	preferences.edit().putBoolean(PREF_POLICE, mUser.getMapPolice()).commit();
        	preferences.edit().putBoolean(PREF_OFFENDER, mUser.getMapSexOffenders()).commit();
        	// The duration is a short code such as "1w" or "o"; the list entries, getDurationText
        	// and the crime task all use the same codes.
        	preferences.edit().putString(PREF_CRIME_TIME, mUser.getMapCrimeDuration()).commit();

            hospitalPreference.setChecked(mUser.getMapHospital());
            // Returning true lets the checkbox take and persist the new state at once; the server
            // call runs afterwards, and if it fails saveFailed flips the box back.
            hospitalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean prefValue = (Boolean)newValue;
                    if (!prefValue) {
                    	Analytics.trackEvent("settings-change-hospital-off");
                    } else {
                    	Analytics.trackEvent("settings-change-hospital-on");
                    }
                    // The task reads the flag from params[1] and sends it unchanged as the form
                    // value, "1" for on and "0" for off.
                    new SendHospitalPreferenceChangeTask(MapOptionsFragment.this).execute(mUser.getId(), prefValue ? "1" : "0");
                    return true;
                }
            });
        	
            // Same pattern as the hospital box; a failed request restores this box from
            // mUser.getMapFire().
            firePreference.setChecked(mUser.getMapFire());
            firePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean prefValue = (Boolean)newValue;
                    if (!prefValue) {
                    	Analytics.trackEvent("settings-change-fire-off");
                    } else {
                    	Analytics.trackEvent("settings-change-fire-on");
                    }
                    new SendFirePreferenceChangeTask(MapOptionsFragment.this).execute(mUser.getId(), prefValue ? "1" : "0");
                    return true;
                }
            });

            // Same pattern again; a failure restores this box from mUser.getMapPolice().
            policePreference.setChecked(mUser.getMapPolice());
            policePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean prefValue = (Boolean)newValue;
                    if (!prefValue) {
                    	Analytics.trackEvent("settings-change-police-off");
                    } else {
                    	Analytics.trackEvent("settings-change-police-on");
                    }
                    new SendPolicePreferenceChangeTask(MapOptionsFragment.this).execute(mUser.getId(), prefValue ? "1" : "0");
                    return true;
                }
            });
            
        	// check if we are in the US
            PreferenceCategory category = (PreferenceCategory) findPreference("crime_offenders_category");
            // The option stays when the country code is empty, or when it matches "US" and
            // AppUtils.isOffenderMapSupported() is true; "gb" always removes it.
            boolean removeOffenderOption;
            // getNetworkCountryIso gives a lowercase code such as "us", or an empty string when
            // there is no network, so the case-insensitive match is needed against "US". Because
            // && binds tighter than ||, the support check applies only to a US code. For example,
            // "us" with support off removes the option, while "" keeps it whatever the support
            // flag is.
            String countryCode = ((TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            if (TextUtils.isEmpty(countryCode)
                    || countryCode.equalsIgnoreCase(Locale.US.getCountry()) && AppUtils.isOffenderMapSupported()) {
            	removeOffenderOption = false;
            } else {
            	removeOffenderOption = true;
            }
            
            if (removeOffenderOption) {
            	// Once removed, the checkbox gets no listener, but the value committed above stays
            	// in shared preferences.
            	category.removePreference(offenderPreference);
            }
            else {
                offenderPreference.setChecked(mUser.getMapSexOffenders());
                offenderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean prefValue = (Boolean)newValue;
                        if (!prefValue) {
                        	Analytics.trackEvent("settings-change-offender-off");
                        } else {
                        	Analytics.trackEvent("settings-change-offender-on");
                        }
                        new SendOffenderPreferenceChangeTask(MapOptionsFragment.this).execute(mUser.getId(), prefValue ? "1" : "0");
                        return true;
                    }
                });
            }

            // Captured once, so every later crime task receives the duration from when the screen
            // opened as its third argument, not the last one saved.
            final String mapCrimeDuration = mUser.getMapCrimeDuration();
            crimePreference.setValue(mapCrimeDuration);
            // The initial summary takes its enabled flag from mUser.getMapCrime(); the task's
            // success path instead derives it from whether the stored code is "o".
            crimePreference.setSummary(getDurationText(mUser.getMapCrime(), mapCrimeDuration));
            crimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String duration = (String) newValue;
                    
                    // The request starts before the analytics branch. A code outside the listed
                    // ones is still sent, but it logs no event.
                    new SendCrimePreferenceChangeTask(MapOptionsFragment.this).execute(mUser.getId(), duration, mapCrimeDuration);
                    if (duration.equalsIgnoreCase("o")) {
                    	Analytics.trackEvent("settings-map-crime-off");
                    } else if (duration.equalsIgnoreCase("a")) {
                    	Analytics.trackEvent("settings-map-crime-auto");
                    } else if (duration.equalsIgnoreCase("1w")) {
                    	Analytics.trackEvent("settings-map-crime-1week");
                    } else if (duration.equalsIgnoreCase("2w")) {
                    	Analytics.trackEvent("settings-map-crime-2weeks");
                    } else if (duration.equalsIgnoreCase("1m")) {
                    	Analytics.trackEvent("settings-map-crime-1month");
                    } else if (duration.equalsIgnoreCase("3m")) {
                    	Analytics.trackEvent("settings-map-crime-3months");
                    } else if (duration.equalsIgnoreCase("6m")) {
                    	Analytics.trackEvent("settings-map-crime-6months");
                    } else if (duration.equalsIgnoreCase("1y")) {
                    	Analytics.trackEvent("settings-map-crime-1year");
                    }
                    return true;
                }
            });
        }
        catch (NullPointerException npe) {
        	// Preferences configured before the null keep their values and listeners; those after
        	// it stay as the XML inflated them.
        	Logger.warn(LOG_TAG, npe.getLocalizedMessage());
        }
    }
    
    /**
     * A key missing from the XML leaves its field null, which surfaces as the NullPointerException
     * caught in onCreate; a different preference type in the XML fails the cast instead.
     */
    private void initUI() {
    	hospitalPreference = (CheckBoxPreference) findPreference(PREF_HOSPITAL);
    	firePreference = (CheckBoxPreference)findPreference(PREF_FIRE);
    	policePreference = (CheckBoxPreference)findPreference(PREF_POLICE);
    	offenderPreference = (CheckBoxPreference)findPreference(PREF_OFFENDER);
    	crimePreference = (ListPreference)findPreference(PREF_CRIME_TIME);
    }

	@Override
	protected String[] getActionListenerList() {
		return null;
	}

	@Override
	protected void invalidateData(Intent extras) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume, so the title comes back after returning from another screen.
		mActivity.getSupportActionBar().setTitle(getString(R.string.map_options_title));
	}
    
    /**
     * Returns the enabled or disabled prefix plus at most one duration label. For example, (true,
     * "2w") gives crime_duration_enabled followed by crime_duration_2w, and (false, anything)
     * gives only the disabled text. An enabled call with an unlisted code such as "o" gives the
     * prefix alone. duration must be non-null when isEnabled is true.
     */
    final String getDurationText(boolean isEnabled, final String duration) {
    	StringBuffer text = new StringBuffer();
    	if (!isEnabled) {
    		text.append(getString(R.string.crime_duration_disabled));
    	}
    	else {
    		text.append(getString(R.string.crime_duration_enabled));
	    	if(duration.equalsIgnoreCase("a")) {
	    		text.append(getString(R.string.crime_duration_auto));
	    	} else if(duration.equalsIgnoreCase("1w")) {
	    		text.append(getString(R.string.crime_duration_1w));
	    	} else if(duration.equalsIgnoreCase("2w")) {
	    		text.append(getString(R.string.crime_duration_2w));
	    	} else if(duration.equalsIgnoreCase("1m")) {
	    		text.append(getString(R.string.crime_duration_1m));
	    	} else if(duration.equalsIgnoreCase("3m")) {
	    		text.append(getString(R.string.crime_duration_3m));
	    	} else if(duration.equalsIgnoreCase("6m")) {
	    		text.append(getString(R.string.crime_duration_6m));
	    	} else if(duration.equalsIgnoreCase("1y")) {
	    		text.append(getString(R.string.crime_duration_1y));
	    	}
    	}
    	
    	return text.toString();
    }

    /**
     * A map option the server did not save: the reason is logged and shown, and the checkbox and
     * its stored value go back to the saved setting.
     */
    void saveFailed(Exception result, CheckBoxPreference preference, boolean saved) {
        // A null or empty exception message falls back to the generic server text read in
        // onCreate.
        String message = TextUtils.isEmpty(result.getMessage()) ? mServerFailMessage : result.getMessage();
        Logger.warn("MapOptionsFragment", message);
        // The warning is logged even when the fragment has left the screen, but the widget and
        // toast are touched only while it is attached.
        if (isAdded()) {
            preference.setChecked(saved);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * params[1] is the new duration code. settings[crime] is "0" only for "o", compared
     * case-insensitively, and "1" otherwise; for example, "3m" sends crimeDuration=3m and crime=1.
     */
    static class SendCrimePreferenceChangeTask extends AsyncTask<String, Void, Exception> {

        final MapOptionsFragment fragment;

        public SendCrimePreferenceChangeTask(MapOptionsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Exception doInBackground(String... params) {
            String duration = params[1];
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("settings[crimeDuration]", duration);
            if(duration.equalsIgnoreCase("o")) {
            	formData.put("settings[crime]", "0");
            } else {
            	formData.put("settings[crime]", "1");
            }
            
            try {
                // send blocks on this background thread. If it throws, the mUser updates below are
                // skipped, so mUser keeps the prior duration that onPostExecute restores.
                final UpdateSettingsRequest uClient = new UpdateSettingsRequest(fragment.mActivity);
                uClient.send(formData);
                fragment.mUser.setMapCrime(duration.equals("o") ? false : true);
                fragment.mUser.setMapCrimeDuration(duration);
                // If saving throws, the exception is returned as a failure even though mUser
                // already holds the new values.
                fragment.getUserManager().saveUser(fragment.mUser);
                return null;
            }
            catch (Exception e) {
                Logger.error("MapOptionsFragment", "Could not save show crime map option", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
        	
        	// Runs on the main thread. On success, the summary is rebuilt from the duration the
        	// list preference persisted when its listener returned true; "o" yields the disabled
        	// text.
        	if (result == null) {
        		if (fragment.isAdded()) { 
    	    		// get duration
    	    		final String duration = PreferenceManager.getDefaultSharedPreferences(fragment.mActivity).getString(MapOptionsFragment.PREF_CRIME_TIME, "");	    
    	    		fragment.crimePreference.setSummary(fragment.getDurationText(!duration.equalsIgnoreCase("o"), duration));
        		}
        	}
        	else {
        		String message = TextUtils.isEmpty(result.getMessage()) ? fragment.mServerFailMessage : result.getMessage();
        		Logger.warn("MapOptionsFragment", message);
        		if (fragment.isAdded()) {
        			// Puts the list, and its persisted value, back to mUser's duration; the
        			// summary is left as it was.
        			fragment.crimePreference.setValue(fragment.mUser.getMapCrimeDuration());
        			Toast.makeText(fragment.mActivity, message, Toast.LENGTH_SHORT).show();
        		}
        	}
        }

    }

    /**
     * Sends settings[fire] with the "1" or "0" from params[1]; on success it mirrors the flag into
     * mUser and saves the user.
     */
    static class SendFirePreferenceChangeTask extends AsyncTask<String, Void, Exception> {

        final MapOptionsFragment fragment;

        public SendFirePreferenceChangeTask(MapOptionsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Exception doInBackground(String... params) {
            String prefValue = params[1];
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("settings[fire]", prefValue);
            
            try {
                final UpdateSettingsRequest uClient = new UpdateSettingsRequest(fragment.mActivity);
                uClient.send(formData);
                fragment.mUser.setMapFire(prefValue == "1" ? true : false);
                fragment.getUserManager().saveUser(fragment.mUser);
                return null;
            }
            catch (Exception e) {
                Logger.error("MapOptionsFragment", "Could not save show fire map option", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
        	// A successful result needs no UI work because the checkbox already shows the new
        	// state. On failure the checkbox and its stored value return to the saved setting.
        	if (result != null) {
        		fragment.saveFailed(result, fragment.firePreference, fragment.mUser.getMapFire());
        	}
        }

    }

    /**
     * Same flow as the fire task, for the settings[hospital] field and mUser's hospital flag.
     */
    static class SendHospitalPreferenceChangeTask extends AsyncTask<String, Void, Exception> {

        final MapOptionsFragment fragment;

        public SendHospitalPreferenceChangeTask(MapOptionsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Exception doInBackground(String... params) {
            String prefValue = params[1];
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("settings[hospital]", prefValue);
            
            try {
                final UpdateSettingsRequest uClient = new UpdateSettingsRequest(fragment.mActivity);
                uClient.send(formData);
                fragment.mUser.setMapHospital(prefValue == "1" ? true : false);
                fragment.getUserManager().saveUser(fragment.mUser);
                return null;
            }
            catch (Exception e) {
                Logger.error("MapOptionsFragment", "Could not save show hospital map option", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
        	if (result != null) {
        		fragment.saveFailed(result, fragment.hospitalPreference, fragment.mUser.getMapHospital());
        	}
        }

    }

    /**
     * Same flow, for the settings[sexOffenders] field; it only runs when the offender option was
     * kept in onCreate.
     */
    static class SendOffenderPreferenceChangeTask extends AsyncTask<String, Void, Exception> {

        final MapOptionsFragment fragment;

        public SendOffenderPreferenceChangeTask(MapOptionsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Exception doInBackground(String... params) {
            String prefValue = params[1];
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("settings[sexOffenders]", prefValue);
            
            try {
                final UpdateSettingsRequest uClient = new UpdateSettingsRequest(fragment.mActivity);
                uClient.send(formData);
                fragment.mUser.setMapSexOffenders(prefValue == "1" ? true : false);
                fragment.getUserManager().saveUser(fragment.mUser);
                return null;
            }
            catch (Exception e) {
                Logger.error("MapOptionsFragment", "Could not save show offender map option", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
        	if (result != null) {
        		fragment.saveFailed(result, fragment.offenderPreference, fragment.mUser.getMapSexOffenders());
        	}
        }

    }

    /**
     * Same flow, for the settings[police] field and mUser's police flag.
     */
    static class SendPolicePreferenceChangeTask extends AsyncTask<String, Void, Exception> {

        final MapOptionsFragment fragment;

        public SendPolicePreferenceChangeTask(MapOptionsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Exception doInBackground(String... params) {
            String prefValue = params[1];
            Map<String, String> formData = new HashMap<String, String>();
            formData.put("settings[police]", prefValue);
            
            try {
                final UpdateSettingsRequest uClient = new UpdateSettingsRequest(fragment.mActivity);
                uClient.send(formData);
                fragment.mUser.setMapPolice(prefValue == "1" ? true : false);
                fragment.getUserManager().saveUser(fragment.mUser);
                return null;
            }
            catch (Exception e) {
                Logger.error("MapOptionsFragment", "Could not save show police map option", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
        	if (result != null) {
        		fragment.saveFailed(result, fragment.policePreference, fragment.mUser.getMapPolice());
        	}
        }

    }

}
