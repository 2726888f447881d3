/*
 * Draws up to four family members' avatars as one circular image, splitting the circle into halves
 * or quadrants. Any cell without a loaded picture gets a colored block with the member's first
 * name. setFamilyMembers cancels earlier requests and starts one Volley request per shown member,
 * posted to the main thread. Each arriving bitmap is scaled on a background executor by
 * PutScaledBitmap, stored in mAvatarArray by member index, and the drawable then invalidates
 * itself. mPendingCount and mIsLoaded together let callers ask isLoaded whether every request has
 * finished; sizes and the clearing paint are static and loaded once for all instances.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.utils360.TextFitUtils;

import java.util.ArrayList;
import java.util.List;

public class RoundAvatarDrawable extends Drawable {

    /**
     * Shared by every instance and set by the first loadResources call; it is both the intrinsic
     * width and height, so the drawable is square.
     */
    private static int sAvatarSize;
    private static int sDividerHalfSize;
    public static final int MAX_AVATARS_DISPLAYED = 4;
    /**
     * Paints the area outside the circle and the dividers: it erases to transparent on Honeycomb
     * and later, and paints opaque white before that.
     */
    private static Paint sClearPaint;
    /**
     * Indexed by mPosition modulo the array length, so position 8 with these seven colors picks
     * the second entry.
     */
    private static final int[] sNameBackgroundColors = new int[]{
            Color.parseColor("#FFAD70"), Color.parseColor("#FF7670"), Color.parseColor("#B970FF"),
            Color.parseColor("#FF9470"), Color.parseColor("#7B70FF"), Color.parseColor("#FF70A9"),
            Color.parseColor("#E070FF")
    };
    private static int sMinimumNameTextSize;
    private static Bitmap sSelectedBitmap;
    private final Path mCirclePath;
    protected final Context mContext;
    private int mAvailableWidth;
    private final RectF mDstRect;
    private boolean mIsSelected;
    private final Paint mNameBackgroundPaint;
    private final TextPaint mNamePaint;
    private String mNameText;
    /**
     * Chooses the name background color; every cell without a bitmap in one drawable uses the same
     * color.
     */
    private int mPosition;
    private final Rect mSrcRect;
    /**
     * Keyed by member index; a null value makes draw paint the name block instead of a picture.
     */
    SparseArray<Bitmap> mAvatarArray;
    /**
     * Keeps each index's Volley container so setFamilyMembers can cancel requests that belong to
     * an older list.
     */
    SparseArray<ImageContainer> mImageContainerArray;
    ImageLoader mImageLoader;
    protected List<FamilyMember> mMemberList;
    boolean mIsLoaded;
    /** Image requests of the current members whose final result is not stored yet. */
    int mPendingCount;
    private final Handler mMainHandler;
    private Paint mSelectedPaint;

    public RoundAvatarDrawable(Context context) {
        mContext = context;
        // Volley's ImageLoader.get must run on the main thread, so requests are posted through
        // this handler.
        mMainHandler = new Handler(context.getMainLooper());
        mIsLoaded = false;
        mAvatarArray = new SparseArray<Bitmap>();
        mImageContainerArray = new SparseArray<ImageContainer>();
        mSrcRect = new Rect();
        mDstRect = new RectF();
        mCirclePath = new Path();

        final Resources r = context.getResources();

        // initialize name paints
        mNamePaint = new TextPaint();
        mNamePaint.setAntiAlias(true);
        mNamePaint.setColor(0xFFFFFFFF);
        mNamePaint.setTextAlign(Paint.Align.CENTER);
        mNamePaint.setTextSize(r.getDimensionPixelSize(R.dimen.avatar_name_text_size));
        mNamePaint.setTypeface(Typeface.SERIF);

        mNameBackgroundPaint = new Paint();
        // Must run before setBounds below, because getIntrinsicWidth and getIntrinsicHeight read
        // sAvatarSize, which loadResources sets on first use.
        loadResources(r);
        mImageLoader = ImageLoaderProvider.getImageLoader(context);

        mSelectedPaint= new Paint();
        mSelectedPaint.setColor(r.getColor(R.color.ios_blue));
        mSelectedPaint.setAlpha(128);

        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    /**
     * Returns null when there is no bitmap or minWidth is not positive. A cell that fills a full
     * half keeps minWidth, and draw later crops its middle; a quadrant gets half, so with minWidth
     * 96 and four members each bitmap becomes 48 by 48.
     */
    static Bitmap createScaledAvatarBitmap(Bitmap bitmap, int minWidth, int numAvatars, int position) {
        Bitmap scaledBitmap = null;

        if (bitmap != null && minWidth > 0) {
            int divisor = 2;

            if (numAvatars == 1 || numAvatars == 2 || (position == 0 && numAvatars == 3)) {
                divisor = 1;
            }

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, minWidth / divisor, minWidth / divisor, true);
        }

        return scaledBitmap;
    }

    /**
     * Clears the cell's old bitmap first, so a cell shows the name until a new picture arrives and
     * its key in mAvatarArray exists for draw.
     */
    private void loadImage(final int index) {
        final FamilyMember member = mMemberList.get(index);
        ImageContainer container = mImageContainerArray.get(index);

        putAvatar(index, null);

        // With no avatar URL no request is counted, so the member still counts as loaded and only
        // its name is drawn.
        if (member == null || TextUtils.isEmpty(member.avatar)) {
            if (container != null) {
                container.cancelRequest();
                mImageContainerArray.remove(index);
            }

            mIsLoaded = true;
        } else {
            // A container already holding this URL means the same image is in flight, so no second
            // request is started or counted.
            if (container != null && container.getRequestUrl() != null) {
                if (container.getRequestUrl().equals(member.avatar)) {
                    return;
                }
                container.cancelRequest();
            }
            // Counted at post time, so setFamilyMembers' reset to zero together with removing
            // queued callbacks keeps the count tied to the current list.
            mPendingCount++;
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {

                    ImageContainer container = mImageLoader.get(member.avatar, new ImageListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mIsLoaded = true;
                            mPendingCount--;
                            putAvatar(index, null);
                        }

                        @Override
                        public void onResponse(ImageContainer container, boolean immediate) {
                            // onResponse can arrive more than once per request: an immediate one without
                            // a bitmap is followed by the real one, which marks the drawable loaded. A
                            // bitmap counts as done once PutScaledBitmap has stored it.
                            if (!immediate || container.getBitmap() != null) {
                                mIsLoaded = true;
                                if (container.getBitmap() == null) {
                                    mPendingCount--;
                                }
                            }
                            putAvatar(index, container.getBitmap() == null ? null : container.getBitmap());
                        }
                    });

                    // Stored only after the request is issued on the main thread, which is where
                    // cancellation in setFamilyMembers finds it.
                    mImageContainerArray.put(index, container);
                }
            });
        }
    }

    /**
     * Only the first MAX_AVATARS_DISPLAYED members get requests, matching the cells draw lays out.
     */
    private void loadImages() {
        if (mMemberList == null || mMemberList.size() == 0) {
            return;
        }

        for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size()); i++) {
            loadImage(i);
        }
    }

    /**
     * A bitmap is scaled off the main thread and stored later, and that task lowers the pending
     * count; null is stored at once and repaints immediately.
     */
    final void putAvatar(int index, Bitmap bitmap) {
        if (bitmap != null) {
            new PutScaledBitmap(this, index, bitmap)
                    .executeOnExecutor(AppExecutors.getExecutor());
        } else {
            mAvatarArray.put(index, null);
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int numMembers = mMemberList == null ? 0 : mMemberList.size();

        if (mDstRect == null || numMembers <= 0) {
            return;
        }
        // Layout follows the canvas clip, not getBounds, so toBitmap fills the whole bitmap it
        // creates.
        Rect bounds = canvas.getClipBounds();

        int width = bounds.width();
        int height = bounds.height();
        // The circle uses the shorter side, centered on the top left square of that size.
        int dimen = Math.min(width, height);
        int radius = dimen / 2;
        int cx = radius + bounds.left;
        int cy = radius + bounds.top;

        mCirclePath.reset();
        mCirclePath.addCircle(cx, cy, radius, Path.Direction.CCW);

        for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, numMembers); i++) {
            // Set the left and right of each rect
            mDstRect.left = (i == 0 || (i == 2 && numMembers > 3)) ? bounds.left : radius + bounds.left;
            mDstRect.right =
                    (i == 0 && numMembers > 1 || i == 2 && numMembers > 3) ? radius + bounds.left : bounds.right;

            // Set the top and bottom of each rect
            mDstRect.top = (i == 0 || i == 1) ? bounds.top : radius + bounds.top;
            mDstRect.bottom =
                    (i == 0 && numMembers > 3 || i == 1 && numMembers > 2) ? radius + bounds.top : bounds.bottom;

            // Reads by position, which matches key i because loadImage stores an entry for every
            // shown index starting at 0.
            Bitmap avatarBitmap = mAvatarArray.valueAt(i);
            if (avatarBitmap != null) {
                // Half cells hold a square bitmap, so only its middle half of width is drawn: a 96
                // pixel wide bitmap uses columns 24 to 72 at full height.
                if (numMembers == 2 || numMembers == 3 && i == 0) {
                    mSrcRect.left = avatarBitmap.getWidth() / 4;
                    mSrcRect.right = mSrcRect.left * 3;
                    mSrcRect.top = 0;
                    mSrcRect.bottom = avatarBitmap.getHeight();
                    canvas.drawBitmap(avatarBitmap, mSrcRect, mDstRect, null);
                } else {
                    canvas.drawBitmap(avatarBitmap, null, mDstRect, null);
                }
            } else {
                mNameBackgroundPaint.setColor(sNameBackgroundColors[mPosition % sNameBackgroundColors.length]);
                canvas.drawRect(mDstRect, mNameBackgroundPaint);

                FamilyMember member = mMemberList.get(i);
                if (member != null && !TextUtils.isEmpty(member.firstName)) {
                    // The name is fitted to 70 percent of the cell width, up to the dimension size
                    // and no smaller than sMinimumNameTextSize.
                    float maxWidth = mDstRect.width() * .70f;
                    int maxSize = mContext.getResources().getDimensionPixelSize(R.dimen.avatar_name_text_size);
                    float textSize = TextFitUtils.getFittingTextSize(member.firstName, maxWidth, maxSize, mNamePaint);
                    textSize = Math.max(sMinimumNameTextSize, textSize);
                    mNamePaint.setTextSize(textSize);

                    // text only fits at the minimum size: ellipsize it
                    if (mNamePaint.getTextSize() > sMinimumNameTextSize) {
                        mNameText = member.firstName;
                    } else {
                        mNameText = TextUtils.ellipsize(member.firstName, mNamePaint, mDstRect.width() * 0.85f,
                                TextUtils.TruncateAt.END).toString();
                    }

                    // Ascent is negative, so subtracting half of descent plus ascent lowers the
                    // baseline: with ascent -20 and descent 5 it sits 7.5 pixels below the center,
                    // vertically centering the glyphs.
                    canvas.drawText(mNameText, mDstRect.centerX(), mDstRect.centerY()
                            - (mNamePaint.descent() + mNamePaint.ascent()) / 2, mNamePaint);
                }
            }
        }

        // The inverse fill covers everything outside the circle, so the square corners are cleared
        // after the cells are painted.
        mCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        canvas.drawPath(mCirclePath, sClearPaint);

        if (numMembers > 1) {
            // draw vertical divider
            canvas.drawRect(cx - sDividerHalfSize, bounds.top, cx + sDividerHalfSize, bounds.top + dimen, sClearPaint);

            if (numMembers > 2) {
                // need to draw a horizontal divider
                canvas.drawRect(numMembers > 3 ? bounds.left : cx, cy - sDividerHalfSize, bounds.left + dimen,
                        cy + sDividerHalfSize, sClearPaint);
            }
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return sAvatarSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return sAvatarSize;
    }

    @Override
    public int getOpacity() {
        // Zero is PixelFormat.UNKNOWN, so callers get no promise of opacity.
        return 0;
    }

    protected boolean hasLoadedResources() {
        return sSelectedBitmap != null;
    }

    /**
     * True only after at least one result arrived and every counted request has either failed,
     * returned no bitmap or had its scaled bitmap stored.
     */
    public boolean isLoaded() {
        return mIsLoaded && mPendingCount == 0;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Runs once per process; the decoded selected bitmap marks the static fields as set.
     */
    protected void loadResources(Resources r) {
        if (hasLoadedResources()) {
            return;
        }

        sAvatarSize = r.getDimensionPixelSize(R.dimen.avatar_size);
        sDividerHalfSize = r.getDimensionPixelSize(R.dimen.avatar_divider) / 2;
        sClearPaint = new Paint();
        sClearPaint.setAntiAlias(true);
        sClearPaint.setStyle(Paint.Style.FILL);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            sClearPaint.setColor(0xFFFFFFFF);
            sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        } else {
            sClearPaint.setColor(0xFF000000);
            sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        sMinimumNameTextSize = r.getDimensionPixelSize(R.dimen.avatar_name_minimum_text_size);
        sSelectedBitmap = BitmapFactory.decodeResource(r, R.drawable.ic_avatar_selected);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * Wraps the member in a new list, so PutScaledBitmap tasks from any earlier list fail their
     * identity check.
     */
    public void setFamilyMember(FamilyMember member) {
        if (member != null) {
            List<FamilyMember> members = new ArrayList<FamilyMember>();
            members.add(member);
            setFamilyMembers(members);
            setPosition(member.position);
        }
    }

    /**
     * Old containers are cancelled and queued request runnables removed before counters reset, so
     * only requests for this list change mPendingCount.
     */
    public void setFamilyMembers(List<FamilyMember> members) {
        mMemberList = members;

        if (mImageContainerArray != null) {
            for (int i = 0; i < mImageContainerArray.size(); i++) {
                ImageContainer container = mImageContainerArray.valueAt(i);
                if (container != null) {
                    container.cancelRequest();
                }
            }

            mImageContainerArray.clear();
        }

        mMainHandler.removeCallbacksAndMessages(null);
        mIsLoaded = false;
        mPendingCount = 0;
        loadImages();
    }

    public void setPosition(int position) {
        mPosition = position;
        invalidateSelf();
    }

    /**
     * Resets bounds to the intrinsic size and repaints.
     */
    public void setSelected(boolean selected) {
        mIsSelected = selected;
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        invalidateSelf();
    }

    /**
     * Renders at the intrinsic size into an ARGB_8888 bitmap, so the cleared corners stay
     * transparent on Honeycomb and later.
     */
    public Bitmap toBitmap() {
        DisplayUtils.ensureInitialized();
        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    static class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap> {

        final RoundAvatarDrawable drawable;
        private final Bitmap bitmap;
        private final int memberIndex;
        private final List<FamilyMember> memberList;

        public PutScaledBitmap(RoundAvatarDrawable drawable, int memberIndex, Bitmap bitmap) {
            this.drawable = drawable;
            this.memberIndex = memberIndex;
            this.bitmap = bitmap;
            // Keeps the list this task was made for; onPostExecute compares it by identity to drop
            // results from a replaced list.
            this.memberList = drawable.mMemberList;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Uses the member count of the list this task was created for, which decides full or half size.
            return RoundAvatarDrawable.createScaledAvatarBitmap(bitmap,
                    Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), memberList.size(),
                    memberIndex);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result still lowers the count but leaves the cell
            // showing the name.
            if (memberList == drawable.mMemberList) {
                drawable.mPendingCount--;
                if (result != null) {
                    drawable.mAvatarArray.put(memberIndex, result);
                    drawable.invalidateSelf();
                }
            }
        }
    }
}
