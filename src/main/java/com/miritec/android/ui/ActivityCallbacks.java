package com.miritec.android.ui;

/**
 * What the app's activities report about themselves.
 */
public interface ActivityCallbacks {
	boolean isRezumed();

	boolean hasFragment();
}
