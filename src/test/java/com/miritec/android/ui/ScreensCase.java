package com.miritec.android.ui;

import com.miritec.android.services.ServerTestBase;

import org.junit.After;

/** A server test whose screens are closed at its end. */
public abstract class ScreensCase extends ServerTestBase {
	@After
	public void closeScreens() {
		Screens.closeAll();
	}
}
