package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.miritec.android.models.PendingInvite;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.R;

/**
 * A Circle Type View
 */
public class CircleIconView extends View {

    private static final int sInvitationIconResourceId = R.drawable.invite_marker_small_attention;
    /**
     * Parsed once for all instances.
     */
    private static final int sBackgroundStrokeColor = Color.parseColor("#493684");

    public enum Style {
        DARK,
        LIGHT
    }
    private final Paint mBackgroundStrokePaint;
    private Bitmap mCircleIcon;
    private Rect mCircleIconRect;
    private Rect mInvitationBadgeRect;
    private Bitmap mInvitationBadgeIcon;
    private int mHalfSize;
    private final Paint mRingPaint;
    private int mRingSize;
    private Resources mResources;
    private boolean mShowInvitationBadge = false;
    private Style mStyle;
    private Circle.Type mType;
    private int mSize;

    public CircleIconView(Context contxet, AttributeSet attr) {
        super(contxet, attr);
        mStyle = Style.LIGHT;
        mType = Circle.Type.BASIC;
        mBackgroundStrokePaint = new Paint();
        mRingPaint = new Paint();

        mResources = contxet.getResources();

        // back ground line properties
        mBackgroundStrokePaint.setAntiAlias(true);
        mBackgroundStrokePaint.setColor(sBackgroundStrokeColor);
        mBackgroundStrokePaint.setStyle(Paint.Style.STROKE);

        // ring line properties
        mRingPaint.setAntiAlias(true);
        mRingPaint.setStyle(Paint.Style.STROKE);

        // get the attributes
        TypedArray array = contxet.getTheme().obtainStyledAttributes(attr, R.styleable.CircleIconView, 0, 0);
        try {
            // The attribute value is used as an ordinal, so it must be 0 (DARK) or 1 (LIGHT) or
            // the lookup throws.
            mStyle = Style.values()[array.getInt(0, mStyle
                    .ordinal())];
        } finally {
            array.recycle();
        }
    }

    private int getIconResourceId(Circle.Type type, Style style){
        int iconId;
        // Before the first size change mSize is 0, so a small icon is always chosen.
        int bigIconWidth = mResources.getDrawable(R.drawable.dash_marker_large).getIntrinsicWidth();
        boolean bigIcon = mSize > bigIconWidth;
        // lets use different icon for one size larger then our typically dash icon
        switch(type) {
            case CAREGIVERS:
                if (bigIcon) {
                    iconId = R.drawable.caregiver_marker_large;
                } else if (style == Style.LIGHT) {
                    iconId = R.drawable.caregiver_icon;
                } else {
                    iconId = R.drawable.caregiver_icon_dark;
                }
                break;
            case TEMPORARY:
                if (bigIcon) {
                    iconId = R.drawable.temporary_marker_large;
                } else if (style == Style.LIGHT) {
                    iconId = R.drawable.temporary_icon;
                } else {
                    iconId = R.drawable.temporary_icon_dark;
                }
                break;
            case EXTENDED:
                if (bigIcon){
                    iconId = R.drawable.big_circle_marker_large;
                } else if (style == Style.LIGHT) {
                    iconId = R.drawable.big_circle_icon;
                } else {
                    iconId = R.drawable.big_circle_icon_dark;
                }
                break;

            // basic circle and none
            default:
                if (bigIcon) {
                    iconId = R.drawable.dash_marker_large;
                } else if (style == Style.LIGHT) {
                    iconId = R.drawable.dash_icon;
                } else {
                    iconId = R.drawable.dash_icon_dark;
                }
                break;
        }
        return iconId;
    }

    private void setCircleType(Circle.Type type) {
        mType = type;
        cacheIcon();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until an icon has been cached by setCircle, setStyle or a size change.
        if (mCircleIcon != null) {
            if (mStyle == Style.DARK) {
                // Draw the background stroke marker
                canvas.drawCircle(mHalfSize, mHalfSize, mHalfSize - (2 * mRingSize), mBackgroundStrokePaint);
            }

            // draw the rings
            canvas.drawCircle(mHalfSize, mHalfSize, mHalfSize - (2 * mRingSize), mRingPaint);

            // draw the icon at the appropriate size
            canvas.drawBitmap(mCircleIcon, null, mCircleIconRect, null);

            // draw the invitation badge
            if (mShowInvitationBadge) {
                // Draw the badge
                canvas.drawBitmap(mInvitationBadgeIcon, null, mInvitationBadgeRect, null);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSize = Math.min(w, h);
        // keep the size an even number
        if (mSize%2 != 0) mSize--;
        mHalfSize = mSize / 2;

        // setup the appropriate ring sizes
        mRingSize = Math.round(4 * mSize / 100);
        if (mRingSize < 1) {
            mRingSize = 1;
        }

        mBackgroundStrokePaint.setStrokeWidth(mRingSize * 4);
        mRingPaint.setStrokeWidth(mRingSize);

        // For ring 4 the margin is 14, so a 100px view draws the icon in 14..86.
        final int iconBitmapMargin = Math.round(mRingSize * 3.5f);

        mCircleIconRect = new Rect(iconBitmapMargin, iconBitmapMargin, mSize - iconBitmapMargin,
                mSize - iconBitmapMargin);

        if (mInvitationBadgeIcon!=null) {
            final int badgeIconWidth = mInvitationBadgeIcon.getWidth();
            // A square in the top-right corner, sized by the badge bitmap's width.
            mInvitationBadgeRect = new Rect(mSize - badgeIconWidth, 0, mSize, badgeIconWidth);
        }

        // The icon choice depends on mSize, so it is recached after every resize.
        cacheIcon();
    }

    /**
     * Set the specific Circle that is represented in this view
     *
     * @param circle the Circle represented in this view
     */
    public void setCircle(Circle circle) {
        // first set the color scheme
        mRingPaint.setColor(circle.getColorAsInt());
        // then the icon
        setCircleType(circle.getType());
    }

    /**
     * Decode and cache the icon for the current circle type and style.
     */
    private void cacheIcon() {
        // Calculate the resource that we would like to draw and then cache the bitmap
        final int resource = getIconResourceId(mType, mStyle);
        mCircleIcon = BitmapFactory.decodeResource(mResources, resource);
    }

    /**
     * Set the Invite so that we can represent the circle icon and show the badge as appropriate.
     *
     * @param invite      the invite that we are using to represent
     * @param showInvitationIcon whether we show the badge or not
     */
    public void setInvite(PendingInvite invite, boolean showInvitationIcon) {
        mShowInvitationBadge = showInvitationIcon;
        // The badge bitmap is decoded on every call; invite must be non-null.
        mInvitationBadgeIcon = BitmapFactory.decodeResource(mResources, sInvitationIconResourceId);
        final int badgeIconWidth = mInvitationBadgeIcon.getWidth();
        // A square in the top-right corner; recomputed again on the next size change.
        mInvitationBadgeRect = new Rect(mSize - badgeIconWidth, 0, mSize, badgeIconWidth);
        setCircle(invite.getCircle());
    }

    /**
     * Set style of Circle depending on what the Background style is
     *
     * @param style Style to set (light by default)
     */
    public void setStyle(Style style){
        mStyle = style;
        cacheIcon();
    }

}
