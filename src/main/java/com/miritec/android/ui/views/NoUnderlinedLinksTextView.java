/*
 * A TextView that keeps its links from being underlined. A text watcher added in the constructor
 * swaps each URLSpan in new text for a subclass that draws without an underline. It keeps each
 * link's range and URL. The swap runs only while the text has URL spans and none of the
 * replacement kind, so the spans it adds do not cause a second pass.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoUnderlinedLinksTextView extends TextView {

	static class URLSpanNoUnderline extends URLSpan {

		final NoUnderlinedLinksTextView textView;

		public URLSpanNoUnderline(NoUnderlinedLinksTextView textView, String url) {
			super(url);
			this.textView = textView;
		}

		@Override
		public void updateDrawState(TextPaint paramTextPaint) {
			// The parent sets the link colour first, and only the underline is then turned off.
			super.updateDrawState(paramTextPaint);
			paramTextPaint.setUnderlineText(false);
		}
	}

	public NoUnderlinedLinksTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The cast needs the view's text to be Spannable, and empty text skips all span
				// work.
				if (!TextUtils.isEmpty(s)) {
					Spannable sp = (Spannable) s;
					URLSpan[] spans = sp.getSpans(0, sp.length(), URLSpan.class);
					URLSpanNoUnderline[] noUnderlineSpans = sp.getSpans(0, sp.length(), URLSpanNoUnderline.class);
					// URLSpanNoUnderline is itself a URLSpan, so without the second check the
					// replaced spans would be found and swapped again on later changes.
					if (spans.length > 0 && noUnderlineSpans.length == 0) {
						for (URLSpan urlSpan : spans) {
							int start1 = sp.getSpanStart(urlSpan);
							int end1 = sp.getSpanEnd(urlSpan);
							sp.removeSpan(urlSpan);
							// The new span covers the same start and end as the removed one, with
							// no span flags.
							sp.setSpan(new URLSpanNoUnderline(NoUnderlinedLinksTextView.this, urlSpan.getURL()), start1, end1, 0);
						}
					}
				}
			}

		});
	}

}
