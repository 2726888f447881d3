/*
 * Base activity that wires shared behaviour into every subclass's lifecycle: it sets the subclass
 * layout with an up-enabled action bar, reports each lifecycle step to IntentTagger, and binds to
 * UpdateService between start and stop. While resumed it listens for the broadcast actions the
 * subclass lists and hands each one to invalidateData. Home in the action bar acts like Back.
 */
package com.miritec.android.ui.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.miritec.android.R;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.ActivityCallbacks;
import com.miritec.android.utils.IntentTagger;
import com.miritec.android.utils.DisplayUtils;

public abstract class NewBaseFragmentActivity extends AppCompatActivity
		implements
			ActivityCallbacks {
	private boolean mIsResumed = false;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidateData(intent);
		}
	};

	/**
	 * Subclasses override this to pick the broadcast actions that reach invalidateData while
	 * resumed.
	 */
	protected String[] getActionListenerList() {
		return null;
	}

	public abstract int getLayout();

	public boolean hasFragment() {
		return getSupportFragmentManager().findFragmentById(
				R.id.fragment_container) != null;
	}

	/**
	 * Called for every broadcast matching getActionListenerList; empty here so subclasses only
	 * override it if they listen.
	 */
	protected void invalidateData(Intent intent) {
	}

	public boolean isRezumed() {
		return mIsResumed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentTagger.onActivityCreated(this);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		setContentView(getLayout());
	}

	@Override
	protected void onDestroy() {
		IntentTagger.onActivityDestroyed(this);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		IntentTagger.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;
		switch (menuItem.getItemId()) {
			// Home is handled as Back and reported as consumed; every other item goes to the
			// superclass.
			case android.R.id.home :
				onBackPressed();
				break;

			default :
				result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		IntentTagger.onActivityPaused();
		mIsResumed = false;
		DisplayUtils.unregisterReceiver(this, mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentTagger.onActivityResumed(this);
		mIsResumed = true;
		// Paired with the unregister in onPause, so invalidateData only runs between resume and
		// pause.
		DisplayUtils.registerReceiver(this, mReceiver, getActionListenerList());
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentTagger.onActivityStarted();
		// The connection callbacks do nothing; the binding only keeps UpdateService created from
		// onStart to onStop.
		bindService(new Intent(this, UpdateService.class), mConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		IntentTagger.onActivityStopped();
		unbindService(mConnection);
	}

	/**
	 * Shared by bindService in onStart and unbindService in onStop, so both calls must use this
	 * same object.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
}
