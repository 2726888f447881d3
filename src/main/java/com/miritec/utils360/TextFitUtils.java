package com.miritec.utils360;

import android.text.TextPaint;

/**
 * Text sizing helpers.
 */
public class TextFitUtils {

    /**
     * The largest text size, up to maxSize, at which the text is no wider than maxWidth with the
     * paint's other settings. The paint itself is left unchanged.
     */
    public static float getFittingTextSize(String text, float maxWidth, int maxSize, TextPaint paint) {
        TextPaint measurePaint = new TextPaint(paint);
        float size = maxSize;
        measurePaint.setTextSize(size);
        float width = measurePaint.measureText(text);
        // Width grows about linearly with size; step down from the estimate until it fits.
        if (width > maxWidth) {
            size = size * maxWidth / width;
            measurePaint.setTextSize(size);
            while (size > 1 && measurePaint.measureText(text) > maxWidth) {
                size -= 0.5f;
                measurePaint.setTextSize(size);
            }
        }
        return size;
    }
}
