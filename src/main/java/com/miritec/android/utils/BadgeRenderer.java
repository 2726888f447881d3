package com.miritec.android.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.miritec.android.R;

/**
 * Draws the app's badges: a count in a rounded pill, or a plain dot, centred on a point.
 */
public class BadgeRenderer {

    private static final Paint sBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint sTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF sRect = new RectF();

    public static int getBadgeHeight(Resources res) {
        return res.getDimensionPixelSize(R.dimen.badge_height);
    }

    /**
     * The width of a badge of one or two digits; longer counts widen the pill.
     */
    public static int getBadgeWidth(Resources res) {
        return getBadgeHeight(res);
    }

    /**
     * A dot badge, with no count.
     */
    public static void drawBadge(Canvas canvas, Resources res, int x, int y) {
        sBackgroundPaint.setColor(res.getColor(R.color.badge_background));
        canvas.drawCircle(x, y, res.getDimensionPixelSize(R.dimen.badge_dot_size) / 2f, sBackgroundPaint);
    }

    /**
     * A count badge; nothing is drawn for a count of zero or less.
     */
    public static void drawBadge(Canvas canvas, Resources res, int count, int x, int y) {
        drawBadge(canvas, res, count, x, y, false, false);
    }

    /**
     * A count badge centred on (x, y). A selected badge swaps its colours; a count of zero is drawn
     * only with showZero, and a negative count never.
     */
    public static void drawBadge(Canvas canvas, Resources res, int count, int x, int y, boolean selected, boolean showZero) {
        if (count < 0 || (count == 0 && !showZero)) {
            return;
        }
        int background = res.getColor(R.color.badge_background);
        int foreground = res.getColor(R.color.badge_text);
        sBackgroundPaint.setColor(selected ? foreground : background);
        sTextPaint.setColor(selected ? background : foreground);
        sTextPaint.setTextSize(res.getDimension(R.dimen.badge_text_size));
        sTextPaint.setTextAlign(Paint.Align.CENTER);

        String text = String.valueOf(count);
        float height = getBadgeHeight(res);
        float width = Math.max(getBadgeWidth(res), sTextPaint.measureText(text) + height / 2);
        sRect.set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        canvas.drawRoundRect(sRect, height / 2, height / 2, sBackgroundPaint);
        canvas.drawText(text, x, y - (sTextPaint.descent() + sTextPaint.ascent()) / 2, sTextPaint);
    }
}
