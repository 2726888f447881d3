package com.miritec.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritec.android.R;

/**
 * The top bar: the navigation list that the toolbar's navigation button opens over the map. An
 * entry opens its screen through the app's deep link of that name.
 */
class TopBarController {
	private static final int[][] ENTRIES = {
			{R.string.top_bar_places, R.string.deeplink_places},
			{R.string.top_bar_messages, R.string.deeplink_messages},
			{R.string.top_bar_invite, R.string.deeplink_invite},
			{R.string.top_bar_alerts, R.string.deeplink_alerts},
			{R.string.top_bar_circles, R.string.deeplink_group},
			{R.string.top_bar_profile, R.string.deeplink_profile},
			{R.string.top_bar_settings, R.string.deeplink_settings},
			{R.string.top_bar_help, R.string.deeplink_help},
			{R.string.top_bar_support, R.string.deeplink_support}};
	private final MainMapActivity activity;
	private ListView topBar;
	private boolean open;

	TopBarController(MainMapActivity activity) {
		this.activity = activity;
	}

	void attach(Toolbar toolbar) {
		toolbar.setNavigationIcon(R.drawable.ic_actionbar_navigation);
		String[] labels = new String[ENTRIES.length];
		for (int i = 0; i < ENTRIES.length; i++) {
			labels[i] = activity.getString(ENTRIES[i][0]);
		}
		topBar = (ListView) activity.findViewById(R.id.top_bar);
		topBar.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
		topBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				close();
				Uri link = Uri.parse(activity.getString(R.string.deeplink_scheme) + "://"
						+ activity.getString(ENTRIES[position][1]));
				activity.startActivity(new Intent(Intent.ACTION_VIEW, link).setPackage(activity.getPackageName()));
			}
		});
	}

	boolean isOpen() {
		return open;
	}

	void close() {
		setOpen(false);
	}

	/**
	 * The navigation button opens the top bar, or closes it when open.
	 */
	boolean onHomeSelected(MenuItem item) {
		setOpen(!open);
		return true;
	}

	/**
	 * The top bar doesn't stay open behind another screen.
	 */
	void onPause() {
		close();
	}

	void onResume() {
		topBar.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	private void setOpen(boolean open) {
		this.open = open;
		topBar.setVisibility(open ? View.VISIBLE : View.GONE);
		activity.supportInvalidateOptionsMenu();
	}
}
