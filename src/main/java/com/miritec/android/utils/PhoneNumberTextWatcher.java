/*
 * Keeps an EditText's phone number formatted for a region. On each edit, afterTextChanged feeds
 * every non-separator character through a libphonenumber AsYouTypeFormatter and writes the result
 * back into the text. The mSelfChange flag stops that write from being formatted again.
 */
package com.miritec.android.utils;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats the phone number in an EditText as it is typed, in the format of a region.
 */
public class PhoneNumberTextWatcher implements TextWatcher {
    private final AsYouTypeFormatter mFormatter;
    private final EditText mEditText;
    private boolean mSelfChange;

    public PhoneNumberTextWatcher(String regionCode, EditText editText) {
        // A null region falls back to "ZZ", the library's unknown-region code.
        mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode == null ? "ZZ" : regionCode);
        mEditText = editText;
    }

    /**
     * Forgets the digits typed so far.
     */
    public void reset() {
        mFormatter.clear();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (mSelfChange) {
            return;
        }
        // The whole text is fed in again after each edit, so deletions and edits in the middle
        // format the same way as typing at the end.
        mFormatter.clear();
        String formatted = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Digits and the dial characters PhoneNumberUtils keeps (such as + * #) are fed in;
            // spaces, dashes and brackets are dropped.
            if (PhoneNumberUtils.isNonSeparator(c)) {
                formatted = mFormatter.inputDigit(c);
            }
        }
        // Empty or already formatted text is left as is.
        if (!formatted.equals(s.toString())) {
            // replace triggers afterTextChanged again; the flag makes that nested call return at
            // once.
            mSelfChange = true;
            s.replace(0, s.length(), formatted);
            mSelfChange = false;
            // Moves the cursor to the end only when the edited text belongs to this EditText.
            if (mEditText != null && mEditText.getText() == s) {
                mEditText.setSelection(s.length());
            }
        }
    }
}
