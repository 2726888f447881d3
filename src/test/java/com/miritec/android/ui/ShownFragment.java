/*
 * Builds a plain TextView showing the string stored under "text" in the fragment's arguments,
 * which must be set before the view is created; it returns no action-listener list and does
 * nothing when asked to refresh its data.
 */
package com.miritec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.ui.base.Life360Fragment;

/** A fragment for MainFragmentActivity to host: shows its "text" argument. */
public class ShownFragment extends Life360Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		TextView view = new TextView(getActivity());
		view.setText(getArguments().getString("text"));
		return view;
	}

	@Override
	protected String[] getActionListenerList() {
		return null;
	}

	@Override
	protected void invalidateData(Intent intent) {
	}
}
