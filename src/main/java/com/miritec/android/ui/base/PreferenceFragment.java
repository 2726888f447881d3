/*
 * Gives a support-library fragment the preference-screen behaviour of the framework's
 * PreferenceFragment. onCreate builds a PreferenceManager through its hidden constructor, and
 * subclasses add XML preferences. The screen is bound to a plain ListView once both the screen and
 * the list exist. Stop, destroy and activity-result events are forwarded to the manager's hidden
 * dispatch methods through call.
 */
package com.miritec.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support fragment that shows framework preferences (android.preference) in a list, as the
 * framework's own PreferenceFragment does for framework fragments. PreferenceManager keeps its
 * screen and the activity callbacks package-private, so they are called by reflection.
 */
public abstract class PreferenceFragment extends Life360Fragment {
	/**
	 * The request-code base handed to the PreferenceManager constructor.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> constructor =
					PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			// Any reflection failure, such as a platform without this constructor, becomes an
			// unchecked exception, so the fragment is never left with a null manager.
			throw new IllegalStateException("PreferenceManager", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		return mList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list exists by now from onCreateView, so preferences added earlier, for example in
		// onCreate, get bound here.
		bindPreferences();
	}

	@Override
	public void onStop() {
		super.onStop();
		call("dispatchActivityStop");
	}

	@Override
	public void onDestroyView() {
		// Cleared so bindPreferences skips binding while there is no view.
		mList = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		call("dispatchActivityDestroy");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		call("dispatchActivityResult", requestCode, resultCode, data);
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) call("getPreferenceScreen");
	}

	/**
	 * Inflates the XML's preferences into the screen (adding to any already there).
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource", getActivity(), preferencesResId,
				getPreferenceScreen());
		// Rebinds only when setPreferences reports true.
		if ((Boolean) call("setPreferences", screen)) {
			bindPreferences();
		}
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
	}

	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null && mList != null) {
			screen.bind(mList);
		}
	}

	private Object call(String name, Object... args) {
		try {
			for (Method method : PreferenceManager.class.getDeclaredMethods()) {
				// Matches by name and argument count only; the first such declared method found is
				// invoked.
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(mPreferenceManager, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			// Wraps both a missing method and any exception thrown by the invoked method.
			throw new IllegalStateException("PreferenceManager." + name, e);
		}
	}
}
