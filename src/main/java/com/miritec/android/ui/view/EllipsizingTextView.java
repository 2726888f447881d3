/*
 * A TextView that keeps the last text set on it from outside and, before drawing, shortens it to
 * the configured line count with a trailing ellipsis. An outside text change or a setMaxLines call
 * marks the view stale, and the next onDraw then runs resetText. resetText lays out the full text
 * at the view's inner width, cuts it at the end of the last allowed line, and drops whole words
 * until the text plus the ellipsis fits. The shortened text is written back under a flag, so
 * onTextChanged does not overwrite the stored full text. Listeners hear only when the ellipsized
 * state flips.
 */
package com.miritec.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that truncates any text that doesn't fit in the control's height and constraints, appending an ellipsis ('…')
 * at the end.
 */
public class EllipsizingTextView extends TextView {
    private static final char ELLIPSIS = '…';

    public static interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * Notified in insertion order from resetText.
     */
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
    private boolean isEllipsized;
    /**
     * Set by text and max-line changes and cleared by resetText; it makes onDraw recompute the
     * truncation.
     */
    private boolean isStale;
    /**
     * True only during resetText's own setText call, so onTextChanged can skip it.
     */
    private boolean programmaticChange;
    private String fullText;
    /**
     * The value -1 turns truncation off in resetText.
     */
    private int maxLines = -1;
    /**
     * Mirrored from setLineSpacing, so the working layouts measure lines the same way the view
     * does.
     */
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(final Context context) {
        super(context);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final int[] widthAttr = new int[]{android.R.attr.maxLines};
        final TypedArray ta = context.obtainStyledAttributes(attrs, widthAttr);
        // Reads android:maxLines from XML and uses 2 when it is absent.
        setMaxLines(ta.getInt(0, 2));
        ta.recycle();
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final int[] widthAttr = new int[]{android.R.attr.maxLines};
        final TypedArray ta = context.obtainStyledAttributes(attrs, widthAttr);
        setMaxLines(ta.getInt(0, 2));
        ta.recycle();
    }

    public void addEllipsizeListener(final EllipsizeListener listener) {
        if (listener == null) {
            // A null listener is rejected here, so the loop in resetText never calls one.
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    private Layout createWorkingLayout(final String workingText) {
        // Uses the view's paint, its width minus horizontal padding, and its line spacing, so the
        // line count matches what will be drawn.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
    }

    public int getMaxLines() {
        return maxLines;
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (isStale) {
            // Calls super directly, because this class's own setEllipsize ignores its argument.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            // Only outside edits replace the stored full text.
            fullText = text.toString();
            isStale = true;
        }
    }

    public void removeEllipsizeListener(final EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    private void resetText() {
        final int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            final Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // For example, with maxLines 2 and text laid out over 4 lines, the text is cut at
                // the end offset of line index 1 and then trimmed.
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Each pass removes the last word. The check includes the ellipsis, so the added
                // character cannot push the text onto an extra line.
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                    final int lastSpace = workingText.lastIndexOf(' ');
                    // Text with no space left cannot shrink further, so it is kept as is and may
                    // still exceed maxLines.
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }
        }
        // Skips setText when the text shown already matches.
        if (!workingText.equals(getText())) {
            // The flag is cleared in finally, so an exception from setText cannot leave later
            // outside edits ignored.
            programmaticChange = true;
            try {
                setText(workingText);
            }
            finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners fire only on a transition between ellipsized and not ellipsized.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (final EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    /**
     * Set the lines of text we are going to ellipsize - <strong>MUST BE BIGGER THAN 0</strong>
     *
     * @param maxLines the amount of lines to truncate at.
     */
    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        // Marks the view stale, so the next draw truncates again with the new limit.
        isStale = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored before the super call, so later working layouts use the same spacing as the view.
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }
}
