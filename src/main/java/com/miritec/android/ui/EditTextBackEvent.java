/*
 * An AutoCompleteTextView that reports the back key to a registered listener, with the current
 * text, before the input method sees it.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

public class EditTextBackEvent extends AutoCompleteTextView {

    private EditTextImeBackListener backListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the key-up of BACK is reported, and only when a listener is set. Returning false leaves
     * the event unconsumed, so the input method still handles it and the keyboard closes as usual;
     * key-down and other keys go straight to the superclass.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && backListener != null) {
                backListener.onImeBack(this, this.getText().toString());
                return false;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        backListener = listener;
    }
}
