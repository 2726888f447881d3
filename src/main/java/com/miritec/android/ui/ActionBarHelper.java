/*
 * Keeps the toolbar's circle list current while the map is resumed. onResume registers for three
 * circle broadcasts and refreshes the list, and onPause unregisters, so the two calls must come in
 * pairs. refresh rebuilds circleIds and the adapter side by side, so list position i is circle
 * circleIds[i]. onNavigationItemSelected uses that index to switch the active circle through
 * CircleManager.
 */
package com.miritec.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ArrayAdapter;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolbar's circle list: shows the user's circles with the active one selected, and picking
 * another circle switches to it. Kept current while the map is resumed.
 */
class ActionBarHelper implements ActionBar.OnNavigationListener {
	private final MainMapActivity activity;
	private final ActionBar actionBar;
	private final ArrayAdapter<String> adapter;
	/**
	 * Parallel to the adapter's entries, so a selected position maps to a circle id.
	 */
	private final List<String> circleIds = new ArrayList<>();
	/** The toolbar's mode: ToolbarActionBar.getNavigationMode() always answers standard. */
	private boolean listMode = true;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	ActionBarHelper(MainMapActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
		adapter = new ArrayAdapter<>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Registers this helper as the callback for picks from the list.
		actionBar.setListNavigationCallbacks(adapter, this);
	}

	void onResume() {
		DisplayUtils.registerReceiver(activity, receiver, new String[] {
				".CustomIntent.ACTION_CIRCLES_UPDATED",
				".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
				".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"});
		refresh();
	}

	void onPause() {
		DisplayUtils.unregisterReceiver(activity, receiver);
	}

	/** The circle list shows (no member selected) or leaves the toolbar; its selection is set anew. */
	void setListMode(boolean list) {
		listMode = list;
		actionBar.setNavigationMode(list ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD);
		refresh();
	}

	private void refresh() {
		CircleManager circleManager = CircleManager.getInstance(activity);
		Circles circles = circleManager.getCircles();
		// Both lists are cleared together so their indexes stay aligned.
		circleIds.clear();
		adapter.clear();
		if (circles != null) {
			for (Circle circle : circles) {
				circleIds.add(circle.getId());
				adapter.add(circle.getName());
			}
		}
		// indexOf gives -1 when there is no active circle or it is not in the list, and then the
		// selection is left alone. For example, with circles [A, B] and B active, position 1 is
		// selected.
		int active = circleIds.indexOf(circleManager.getActiveCircleId());
		if (active >= 0 && listMode) {
			actionBar.setSelectedNavigationItem(active);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		CircleManager circleManager = CircleManager.getInstance(activity);
		String circleId = circleIds.get(position);
		// Picking the circle that is already active, as refresh's own selection does, causes no
		// switch.
		if (!circleId.equals(circleManager.getActiveCircleId())) {
			circleManager.switchToCircle(circleId);
		}
		return true;
	}
}
