/*
 * Lays out two full-size children and moves the second one, the panel, only through translationY,
 * so its position is one slide offset: -1 hidden, 0 collapsed, 0.5 anchored, 1 expanded.
 * setPanelState and the end of a drag jump to a state's offset. onInterceptTouchEvent decides when
 * a vertical move belongs to the panel, and onTouchEvent then follows the finger between 0 and 1.
 * place turns the offset, the height and the parallax offset into the translations of both
 * children, and it runs after every change and after each layout.
 */
package com.miritec.utils360.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the main content, filling the layout, and a panel that slides up over it. The
 * collapsed panel shows its top PANEL_HEIGHT_DP; anchored it reaches half way up, expanded the
 * top. It starts hidden. A vertical drag on the panel moves it and lets it rest at the nearest of
 * collapsed, anchored and expanded; the main content moves up by the parallax offset meanwhile.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    private static final int PANEL_HEIGHT_DP = 168;
    private static final float ANCHOR_POINT = 0.5f;

    private final int mPanelHeight;
    private final int mTouchSlop;
    private PanelState mState = PanelState.HIDDEN;
    private float mSlideOffset = -1f;
    private int mParallaxOffset;
    private PanelSlideListener mListener;
    private View mScrollableView;
    private float mDownY;
    /**
     * This is the offset when the gesture began, so a drag adds to it rather than jumping to the
     * finger.
     */
    private float mDownOffset;
    private boolean mDragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For example, at density 2.0 the collapsed panel shows 336 px.
        mPanelHeight = (int) (PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setParalaxOffset(int offset) {
        mParallaxOffset = offset;
        place();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    /** The view inside the panel that scrolls; while it can scroll up, a drag down scrolls it. */
    public void setScrollableView(View view) {
        mScrollableView = view;
    }

    public PanelState getPanelState() {
        return mState;
    }

    public float getSlideOffset() {
        return mSlideOffset;
    }

    public void setPanelState(PanelState state) {
        mState = state;
        mSlideOffset = offsetOf(state);
        place();
        // Listeners are told even when the state does not change. With fewer than two children,
        // the listener hears nothing.
        if (mListener == null || getChildCount() < 2) {
            return;
        }
        View panel = getChildAt(1);
        mListener.onPanelSlide(panel, mSlideOffset);
        switch (state) {
            case HIDDEN:
                mListener.onPanelHidden(panel);
                break;
            case COLLAPSED:
                mListener.onPanelCollapsed(panel);
                break;
            case ANCHORED:
                mListener.onPanelAnchored(panel);
                break;
            default:
                mListener.onPanelExpanded(panel);
                break;
        }
    }

    private float offsetOf(PanelState state) {
        switch (state) {
            case HIDDEN:
                return -1f;
            case COLLAPSED:
                return 0f;
            case ANCHORED:
                return ANCHOR_POINT;
            default:
                return 1f;
        }
    }

    /** Distance in pixels from collapsed to expanded. */
    private int slideRange() {
        // The minimum of 1 keeps the drag division in onTouchEvent from dividing by zero when the
        // layout is shorter than the panel. For example, height 1920 and panel 336 give 1584.
        return Math.max(1, getHeight() - mPanelHeight);
    }

    /** Puts the panel where the offset says; hidden (any offset below 0) is below the bottom. */
    private void place() {
        if (getChildCount() < 2) {
            return;
        }
        // For example, height 1920, panel 336 and anchored 0.5 give top = 1920 - 336 - 0.5 * 1584
        // = 792; expanded gives 0.
        float top = mSlideOffset < 0 ? getHeight() : getHeight() - mPanelHeight - mSlideOffset * slideRange();
        getChildAt(1).setTranslationY(top);
        // The content moves up in proportion to the offset, and not at all when collapsed or
        // hidden. For example, a parallax of 100 at anchored moves it up 50.
        getChildAt(0).setTranslationY(-mParallaxOffset * Math.max(0f, mSlideOffset));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
        // Before the first layout, getHeight() is 0, so positions set earlier are redone here with
        // the real height.
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == PanelState.HIDDEN || getChildCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                mDragging = false;
                // The down is never taken here, so children still get taps; its start point is
                // kept for the move checks.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                boolean onPanel = mDownY >= getChildAt(1).getTranslationY();
                boolean scrolls = mScrollableView != null && mState == PanelState.EXPANDED
                        && (dy < 0 || mScrollableView.canScrollVertically(-1));
                mDragging = onPanel && !scrolls && Math.abs(dy) > mTouchSlop;
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 1
                    && mDownY >= getChildAt(1).getTranslationY() && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                mDragging = true;
            } else {
                // Claiming the down keeps the rest of a touch that no child took coming here, so a
                // later move on the panel can start a drag just above.
                return ev.getActionMasked() == MotionEvent.ACTION_DOWN && mState != PanelState.HIDDEN;
            }
        }
        // The offset is clamped to [0, 1], so a drag never hides the panel. For example, starting
        // from 0.5, a 396 px upward move over a 1584 px range gives 0.75.
        float offset = Math.max(0f, Math.min(1f, mDownOffset + (mDownY - ev.getY()) / slideRange()));
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mSlideOffset = offset;
            place();
            if (mListener != null) {
                mListener.onPanelSlide(getChildAt(1), offset);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mDragging = false;
            // On release, the midpoints pick the nearest state: below 0.25 is collapsed, below
            // 0.75 is anchored, and anything else is expanded, so the 0.75 above expands.
            setPanelState(offset < ANCHOR_POINT / 2 ? PanelState.COLLAPSED
                    : offset < (1 + ANCHOR_POINT) / 2 ? PanelState.ANCHORED : PanelState.EXPANDED);
        }
        return true;
    }
}
