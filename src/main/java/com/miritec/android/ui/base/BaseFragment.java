/*
 * Base for fragments that refresh when certain broadcasts arrive. onAttach stores the host
 * activity and the circle and user managers. onResume registers one shared receiver through
 * DisplayUtils for the actions the subclass lists, and onPause unregisters it.
 */
package com.miritec.android.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.utils.DisplayUtils;

/**
 * Subclasses list their actions in getActionListenerList. Matching broadcasts reach invalidateData
 * only between onResume and onPause.
 */
public abstract class BaseFragment extends Fragment {
	public AppCompatActivity mActivity;

	protected CircleManager mCirclesManager;
	protected UserManager mUserManager;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidateData(intent);
		}
	};

	public CircleManager getCirclesManager() {
		return mCirclesManager;
	}

	/**
	 * Called on every onResume, so each registration uses the list returned at that time.
	 */
	protected abstract String[] getActionListenerList();

	protected UserManager getUserManager() {
		return mUserManager;
	}

	protected abstract void invalidateData(Intent intent);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is an AppCompatActivity.
		mActivity = (AppCompatActivity) activity;
		mCirclesManager = CircleManager.getInstance(activity);
		mUserManager = UserManager.getInstance(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the same receiver instance is passed so that it
		// can be unregistered.
		DisplayUtils.unregisterReceiver(mActivity, mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		DisplayUtils.registerReceiver(mActivity, mReceiver, getActionListenerList());
	}
}
