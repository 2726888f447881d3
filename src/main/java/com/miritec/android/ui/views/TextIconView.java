/*
 * Configures a centred, button-style text view with an icon above its label, a fixed text size and
 * vertical padding, and dims the whole view while disabled. Dimming happens in onDraw by drawing
 * into an alpha layer, so the icon and text fade together; on platforms older than Honeycomb, init
 * also prepares fixed alpha animations.
 */
package com.miritec.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.miritec.android.R;

/**
 * Simple TextView that displays an icon above the text without any problems
 * when disabled. Additionally pads itself with vertical padding.
 */
public class TextIconView extends TextView
{
    /**
     * Out of 255, used as the layer alpha in onDraw.
     */
    private static final int DISABLED_ALPHA = 64;    // 25% opaque

    private static final boolean CAN_SET_ALPHA = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private Context mContext;
    private AlphaAnimation mDisabledAnimation;
    private AlphaAnimation mEnabledAnimation;

    public TextIconView(Context context)
    {
        super(context, null);
        init(context, android.R.color.white);
    }

    public TextIconView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, android.R.color.white);
    }

    /**
     * textColor is a colour resource id, not a colour value, because init resolves it through
     * Resources.getColor; the other constructors pass the white resource.
     */
    public TextIconView(Context context, int textColor)
    {
        super(context, null);
        init(context, textColor);
    }

    private void init(Context context, int textColor)
    {
        mContext = context;
        Resources r = mContext.getResources();
        setBackgroundResource(R.drawable.text_drawable_button_selector);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setTextColor(r.getColor(textColor));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.action_bar_text_size));
        setCompoundDrawablePadding(r.getDimensionPixelSize(R.dimen.quicklinks_text_padding));
        int verticalPadding = r.getDimensionPixelSize(R.dimen.quicklinks_vertical_padding);
        setPadding(0, verticalPadding, 0, verticalPadding);

        // Zero-duration animations with fill-after hold a constant alpha once applied.
        if(!CAN_SET_ALPHA)
        {
            mEnabledAnimation = new AlphaAnimation(1.0f, 1.0f);
            mEnabledAnimation.setDuration(0);
            mEnabledAnimation.setFillAfter(true);

            mDisabledAnimation = new AlphaAnimation(DISABLED_ALPHA, DISABLED_ALPHA);
            mDisabledAnimation.setDuration(0);
            mDisabledAnimation.setFillAfter(true);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDraw(Canvas canvas)
    {
        // Draw into a translucent layer while disabled
        canvas.saveLayerAlpha(null, this.isEnabled() ? 255 : DISABLED_ALPHA, Canvas.ALL_SAVE_FLAG);

        // Everything the TextView draws, including the top compound icon, lands in the layer, so
        // an alpha of 255 leaves it unchanged and 64 dims it uniformly.
        super.onDraw(canvas);
    }

    public void setIcon(int icon)
    {
        // Places the drawable above the text at its intrinsic size, separated by the compound
        // drawable padding set in init.
        setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(icon), null, null);
    }

}
