/*
 * Base for the app's main fragments: it turns on options menus, routes back presses through the
 * fragment back stack, and starts fragments inside MainFragmentActivity.
 */
package com.miritec.android.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Base class for the app's main fragments.
 */
public abstract class Life360Fragment extends BaseFragment {

	/**
	 * Default back navigation/up button behavior
	 */
	public void finish() {
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
	}
                                                        
	public static void start(Context context,Class fragmentClass,Bundle extras) {
		MainFragmentActivity.start(context, fragmentClass, extras);
	}

	/**
	 * Pops one back stack entry and reports true when there is one. False tells the caller that
	 * nothing was consumed and that it should handle the press itself.
	 */
	public boolean onBackPressed() {
		boolean backPressHandled = false;
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
			backPressHandled = true;
			fragmentManager.popBackStack();
		}
		return backPressHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public boolean isTopLevel() {
		return false;
	}
	
	/**
	 * The boolean chooses the pop mode: true also pops the entry with the given name
	 * (POP_BACK_STACK_INCLUSIVE), while false stops just above it (0).
	 */
	public boolean popBackStackImmediate(String name,boolean flags) {
		return getFragmentManager().popBackStackImmediate(name, flags ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
	}
	
}
