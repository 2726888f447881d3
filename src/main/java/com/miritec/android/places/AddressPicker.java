/*
 * Callers start it with startForResult and read the answer with getAddress; EXTRA_ADDRESS carries
 * the starting text in and the edited text back.
 */
package com.miritec.android.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.R;

/**
 * Lets the user type an address; the typed address is the result (RESULT_OK) when the keyboard's
 * done action is pressed.
 */
public class AddressPicker extends AppCompatActivity {

	private static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

	public static void startForResult(Activity activity, int requestCode, String address) {
		Intent intent = new Intent(activity, AddressPicker.class);
		intent.putExtra(EXTRA_ADDRESS, address);
		activity.startActivityForResult(intent, requestCode);
	}

	public static String getAddress(Intent data) {
		// Null data, as when the user backs out and no result is set, gives null.
		return data == null ? null : data.getStringExtra(EXTRA_ADDRESS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_picker);
		EditText edit = (EditText) findViewById(R.id.edittext);
		edit.setText(getIntent().getStringExtra(EXTRA_ADDRESS));
		// Shows a done key on the soft keyboard.
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The action id is not checked, so any editor action ends the picker; the text is
				// trimmed, so " Park Road " comes back as "Park Road".
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, v.getText().toString().trim()));
				finish();
				return true;
			}
		});
	}
}
