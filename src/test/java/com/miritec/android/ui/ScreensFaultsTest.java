/*
 * Checks two helpers the screens rest on: a text field that reports its text when the back key
 * reaches it before the input method, and a result holder that keeps a result sent before any
 * receiver is attached, even after it is written to a Parcel and read back.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Faults in what the start screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensFaultsTest {

	@Test
	public void imeBackReportsTheTextAndOtherKeysAreNotTypedTwice() {
		EditTextBackEvent field = new EditTextBackEvent(RuntimeEnvironment.getApplication());
		// A one-element array lets the lambda store the reported text, since captured locals must
		// be effectively final.
		String[] reported = new String[1];
		field.setOnEditTextImeBackListener((view, text) -> reported[0] = text);
		field.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals("", field.getText().toString());
		field.setText("abc");
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("abc", reported[0]);
	}

	@Test
	public void resultHolderKeepsAResultSentBeforeItsReceiverAcrossAParcel() {
		ResultHolder holder = new ResultHolder();
		holder.send(7, new Bundle());
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(holder, 0);
		// Rewinding to position 0 makes the read start at the holder just written.
		parcel.setDataPosition(0);
		ResultHolder copy = parcel.readParcelable(ResultHolder.class.getClassLoader());
		int[] got = new int[1];
		copy.setReceiver(new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				got[0] = resultCode;
			}
		});
		assertEquals(7, got[0]);
	}
}
