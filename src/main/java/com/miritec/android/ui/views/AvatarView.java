package com.miritec.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.R;
import com.miritec.android.ui.avatars.MemberBitmapLoader;

/**
 * A NetworkImageView that draws the image into a rounded rect
 */
public class AvatarView extends NetworkImageView {

    /**
     * Text size in dp; setup multiplies it by display density, so at density 2.0 the text is 24px.
     */
    private static final float TEXT_SIZE = 12;
    private static final int HORIZONTAL_TEXT_MARGIN = 2;
    private static final int VERTICAL_TEXT_MARGIN = 6;

    /**
     * These statics are shared by every AvatarView. Each setup rewrites sCornerRadius from the
     * same resource. The text paints and margins are built once, using the density of the first
     * instance created.
     */
    private static int sCornerRadius;
    private static TextPaint sTextPaintWithAvatar;
    private static TextPaint sTextPaintWithoutAvatar;
    private static float sHorizontalTextMargin;
    private static float sVerticalTextMargin;

    private boolean mHasAvatar = false;
    /**
     * Stays false until a shader scaled to the laid-out size exists; until then onDraw lets the
     * superclass draw.
     */
    private boolean mPaintSet = false;
    private boolean mShowName = true;
    private Bitmap mBitmap;
    private Paint mPaint;
    private Paint mPaintInnerShadow;
    private RectF mRect;
    private Resources mResources;
    private String mText;
    private ImageLoader mImageLoader;
    private String mMemberId;
    private String mMemberFirstName;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // cache showName if present
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AvatarView, 0, 0);
        try {
            // Index 0 of the AvatarView styleable; if the attribute is absent, the default of true
            // is kept.
            mShowName = typedArray.getBoolean(0, mShowName);
        } finally {
            typedArray.recycle();
        }

        setup(context);
    }

    public AvatarView(Context context) {
        super(context);
        setup(context);
    }

    // generates the paint from the cached bitmap or the bitmap of the current drawable
    private void generatePaint() {
        final Bitmap bitmap;
        if (mBitmap == null) {
            // The current drawable must be a BitmapDrawable or null here, or the cast throws.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
            bitmap = (bitmapDrawable == null) ? null : bitmapDrawable.getBitmap();
        } else {
            bitmap = mBitmap;
        }

        if (bitmap != null) {
            generatePaint(bitmap);
        }
    }

    private void generatePaint(Bitmap bitmap) {
        if (bitmap != null) {
            int width = getWidth();
            int height = getHeight();
            // Only generate a paint if the view is laid out...
            if (width>0 && height>0) {
                // The bitmap is scaled to exactly the view size, so the CLAMP shader fills mRect
                // without tiling or offset.
                Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);
                BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                mPaintSet = true;
            }
        }
        invalidate();
    }

    private void setEllipsizedTextForMember() {
        if (!TextUtils.isEmpty(mMemberFirstName)) {
            // Leaves a margin on both sides, e.g. a 48px view at density 2 leaves 48 - 2*4 = 40px
            // for the name. The with-avatar paint is a copy of the other, so both measure the
            // same.
            mText = TextUtils.ellipsize(mMemberFirstName, sTextPaintWithAvatar, this.getWidth() - (2 * sHorizontalTextMargin), TextUtils.TruncateAt.END).toString();
        }
    }

    private void setup(Context context) {
        // Resources
        mResources = context.getResources();
        // mResources must be set before anything below, because the setDefaultImageResId override
        // decodes with it.
        sCornerRadius = mResources.getDimensionPixelSize(R.dimen.avatar_radius);

        // Paints
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Only the first instance builds the shared paint and margins.
        if (sTextPaintWithoutAvatar == null) {
            final float scale = mResources.getDisplayMetrics().density;
            sTextPaintWithoutAvatar = new TextPaint();
            sTextPaintWithoutAvatar.setTextSize(TEXT_SIZE * scale);
            sTextPaintWithoutAvatar.setTypeface(Typeface.SANS_SERIF);
            sTextPaintWithoutAvatar.setAntiAlias(true);
            sTextPaintWithoutAvatar.setColor(mResources.getColor(R.color.life360_avatar_text_no_avatar));
            sTextPaintWithoutAvatar.setTextAlign(Paint.Align.CENTER);
            sHorizontalTextMargin = HORIZONTAL_TEXT_MARGIN * scale;
            sVerticalTextMargin = VERTICAL_TEXT_MARGIN * scale;
        }
        if (sTextPaintWithAvatar == null) {
            // Copying keeps the size, typeface and centre alignment; only the color differs. This
            // relies on sTextPaintWithoutAvatar being built first.
            sTextPaintWithAvatar = new TextPaint(sTextPaintWithoutAvatar);
            sTextPaintWithAvatar.setColor(mResources.getColor(R.color.life360_avatar_text_avatar));
        }
        if (mPaintInnerShadow == null) {
            mPaintInnerShadow = new Paint();
            mPaintInnerShadow.setStyle(Paint.Style.FILL);
        }

        // The layout editor has no image loader, so the network setup is skipped there.
        if (!isInEditMode()) {
            // our local image loader
            mImageLoader = ImageLoaderProvider.getImageLoader(context);

            // network image view options
            setScaleType(ImageView.ScaleType.FIT_XY);
            setErrorImageResId(R.drawable.avatar_default_photo);
            // Through the override below, this also decodes the placeholder into mBitmap, so a
            // shader can be built before any network image arrives.
            setDefaultImageResId(R.drawable.avatar_default_photo);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw the bitmap
        if (mRect == null || mPaint == null || !mPaintSet) {
            // the superclass will handle drawing the default image
            super.onDraw(canvas);
        } else {
            // Drawn the cached avatar or bitmap once the
            // paint has been generated
            canvas.drawRoundRect(mRect, sCornerRadius, sCornerRadius, mPaint);
        }

        // mText is only non-empty after a size change has set mRect, so mRect is non-null when the
        // overlay is drawn.
        if (!TextUtils.isEmpty(mText)) {
            // Show the name if one has been set; over an avatar only if this class has been configured to do so
            if (mHasAvatar) {
                if (mShowName) {
                    canvas.drawRoundRect(mRect, sCornerRadius, sCornerRadius, mPaintInnerShadow);
                    // show the text for a MemberView with an avatar
                    canvas.drawText(mText, getWidth() / 2, getHeight() - sVerticalTextMargin, sTextPaintWithAvatar);
                }
            }
            else {
                // show the text for a MemberView with no avatar
                canvas.drawText(mText, getWidth()/2, getHeight() - sVerticalTextMargin, sTextPaintWithoutAvatar);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect = new RectF(0, 0, w, h);
        generatePaint();

        // The gradient runs from the bottom edge up to the vertical middle, e.g. from y=96 to y=48
        // for h=96. Because of CLAMP, the top half takes the end color.
        LinearGradient gradient = new LinearGradient(0, h, 0, h/2, mResources.getColor(R.color
                .life360_avatar_overlay_start), mResources.getColor(R.color
                .life360_avatar_overlay_end), Shader.TileMode.CLAMP);
        mPaintInnerShadow.setShader(gradient);

        // Only fills in a name deferred from setFamilyMember before layout; an existing mText is
        // not re-ellipsized on resize.
        if (mText == null) {
            setEllipsizedTextForMember();
        }
    }

    /**
     * Cache the default bitmap directly.
     *
     * @param bitmap the default bitmap
     */
    @Override
    public void setDefaultImageBitmap(Bitmap bitmap) {
        // Cached so generatePaint has a bitmap even when the current drawable is not usable.
        mBitmap = bitmap;
        super.setDefaultImageBitmap(bitmap);
    }

    @Override
    public void setDefaultImageResId(int resId) {
        // Decodes the resource on every call.
        mBitmap = BitmapFactory.decodeResource(mResources, resId);
        super.setDefaultImageResId(resId);
    }

    /**
     * Set the member whose avatar and first name are shown
     *
     * @param member     FamilyMember to show, or null
     */

    public void setFamilyMember(FamilyMember member){
        // reset the text for now
        mMemberId = null;
        mMemberFirstName = null;
        // Cleared so the previous member's name is never drawn over the new avatar.
        mText = null;

        // update the avatar based upon the member
        if (member!= null) {
            // These ids keep mText null, so no name is drawn for them.
            if ("Life360".equals(member.getId())) {
                mHasAvatar=true;
                setDefaultImageResId(R.drawable.avatar_default_curlin);
                // A null URL means no network avatar is requested; the default set above is shown.
                setImageUrl(null, null);
            } else if ("*".equals(member.getId())) {
                mHasAvatar=true;
                setDefaultImageResId(R.drawable.avatar_default_curlin_touched);
                setImageUrl(null, null);
            } else {
                // use the generic icon to start with
                setDefaultImageResId(R.drawable.avatar_default_photo);

                // member is present, load the default member bitmap if present
                final Bitmap defaultBitmap = MemberBitmapLoader.getInstance(getContext()).getBitmap(member);
                if (defaultBitmap != null) {
                    setDefaultImageBitmap(defaultBitmap);
                }
                // load a provided member avatar from the network if present
                setImageUrl(member.avatar, mImageLoader);
                // Counts as having an avatar if there is either a local member bitmap or a
                // non-empty avatar URL.
                mHasAvatar = (defaultBitmap != null || !TextUtils.isEmpty(member.avatar));
                mMemberId = member.getId();
                mMemberFirstName = member.getFirstName();
                // Before layout the width is 0, so ellipsizing is deferred to onSizeChanged.
                if (getWidth() > 0) {
                    // Update the text if the view has been laid out
                    setEllipsizedTextForMember();
                    invalidate();
                }
            }
        } else {
            // use the generic icon
            setDefaultImageResId(R.drawable.avatar_default_photo);
            mHasAvatar=false;
            setImageUrl(null, null);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Broadcast that an image has been loaded for this member
        Intent i = new Intent(getContext().getPackageName() + ".CustomIntent.ACTION_IMAGE_LOADED");
        // mMemberId is null for the special ids and for a null member.
        i.putExtra(".CustomIntent.EXTRA_MEMBER_ID", mMemberId);
        getContext().sendBroadcast(i);

        // Replaces the cached bitmap so later resizes rebuild the shader from the loaded image.
        mBitmap = bm;
        super.setImageBitmap(bm);
        generatePaint(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // generatePaint prefers mBitmap over the new drawable whenever mBitmap is non-null.
        generatePaint();
    }
}
