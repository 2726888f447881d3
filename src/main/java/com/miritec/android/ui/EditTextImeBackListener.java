package com.miritec.android.ui;

/**
 * Told when the Back key closes the IME of an EditTextBackEvent, with the field's current text.
 */
public interface EditTextImeBackListener {
    void onImeBack(EditTextBackEvent ctrl, String text);
}
