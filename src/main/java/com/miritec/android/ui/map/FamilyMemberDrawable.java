/*
 * Renders a family member's map pin: either the downloaded avatar clipped to the shape of a shared
 * alpha mask, or a default pin bitmap, optionally with the first name near the bottom. Bitmaps,
 * paints and margins are static and built by the first instance, so every instance draws at the
 * mask's size and with the first context's density. The constructor starts the avatar download;
 * when it arrives the avatar becomes a shader on mAvatarPaint and invalidateSelf asks the owner to
 * redraw. toBitmapDescriptor and drawMemberAtCenter rasterise the current state, so they show the
 * default pin until the avatar is in.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.miritec.android.R;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.family.FamilyMemberHolder;

public class FamilyMemberDrawable extends Drawable {

    private static final int HORIZONTAL_TEXT_MARGIN_DP = 2;

    protected static final String LOG_TAG = "FamilyMemberDrawable";

    private static final int WITHOUT_AVATAR_BOTTOM_TEXT_MARGIN_DP = 15;

    private static final int WITH_AVATAR_BOTTOM_TEXT_MARGIN_DP = 13;

    private static final float TEXT_SIZE = 12;

    private static Bitmap sDefaultPin;

    private static Bitmap sInnerShadow;

    private static float sHorizontalTextMarginPx;

    private static float sWithoutAvatarBottomTextMarginPx;

    private static float sWithAvatarBottomTextMarginPx;

    private static TextPaint sWithAvatarTextPaint;

    private static TextPaint sWithoutAvatarTextPaint;

    /**
     * Alpha-only copy of the mask image. Drawing it with mAvatarPaint paints the avatar shader
     * only where the mask is opaque, and its size sets the drawable's intrinsic size.
     */
    static Bitmap sMask;

    /**
     * Side of the square the avatar is scaled to: the larger mask dimension, so the scaled avatar
     * covers the mask both ways.
     */
    static int sScaledAvatarSize;

    private Context mContext = null;

    private FamilyMember mMember;

    private boolean mShowName;

    private String mText;

    boolean mHasAvatar = false;

    Paint mAvatarPaint;

    private int opacity = 0xff;

    public FamilyMemberDrawable(Context context, FamilyMember m, boolean showName) {
        mContext = context;
        mMember = m;
        mShowName = showName;

        float density = mContext.getResources().getDisplayMetrics().density;

        // If any shared resource is missing, all of them are rebuilt. Once set they are reused, so
        // a later context with another density does not change text size or margins.
        if (sDefaultPin == null || sMask == null || sInnerShadow == null || sWithAvatarTextPaint == null) {
            sMask =
                    convertToAlphaMask(BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.map_bg_mast));
            sDefaultPin = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_pointer_family);
            sInnerShadow = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.map_interior_share_city_single);

            sWithAvatarTextPaint = new TextPaint();
            sWithAvatarTextPaint.setTextSize(TEXT_SIZE * density);
            sWithAvatarTextPaint.setTypeface(Typeface.SANS_SERIF);
            sWithAvatarTextPaint.setAntiAlias(true);
            sWithAvatarTextPaint.setFilterBitmap(true);
            sWithAvatarTextPaint.setColor(0xffffffff);
            sWithAvatarTextPaint.setTextAlign(Align.CENTER);

            // Copies size, typeface and alignment from the avatar paint and only changes the
            // color, so text measured with one paint fits the other.
            sWithoutAvatarTextPaint = new TextPaint(sWithAvatarTextPaint);
            sWithoutAvatarTextPaint.setColor(mContext.getResources().getColor(R.color.place_all_members_caption));

            sHorizontalTextMarginPx = HORIZONTAL_TEXT_MARGIN_DP * density;
            sWithoutAvatarBottomTextMarginPx = WITHOUT_AVATAR_BOTTOM_TEXT_MARGIN_DP * density;
            sWithAvatarBottomTextMarginPx = WITH_AVATAR_BOTTOM_TEXT_MARGIN_DP * density;
            sScaledAvatarSize = Math.max(sMask.getWidth(), sMask.getHeight());
        }

        // Truncated once here, with an ellipsis, to the mask width less a margin on each side. At
        // density 2 with a 100 px mask the limit is 100 - 2*4 = 92 px.
        if (mShowName) {
            mText =
                    TextUtils
                            .ellipsize(mMember.getFirstName(), sWithAvatarTextPaint,
                                    sMask.getWidth() - 2 * sHorizontalTextMarginPx, TruncateAt.END).toString();
        }

        if (mMember != null && !TextUtils.isEmpty(mMember.avatar)) {
            // Volley's ImageLoader answers a cache hit at once. Otherwise it calls back first with
            // a null bitmap and later with the loaded one, which is why a null bitmap is ignored
            // below.
            ImageLoaderProvider.getImageLoader(mContext).get(mMember.avatar, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // do nothing
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, sScaledAvatarSize, sScaledAvatarSize, true);
                        // Centres the crop horizontally. With a 40x48 mask the avatar is scaled to
                        // 48x48, the offset is (48 - 40) / 2 = 4, and the crop keeps columns 4 to
                        // 43 and all 48 rows.
                        float maskOffset = (float) (sScaledAvatarSize - sMask.getWidth()) / 2f * 1f;
                        bitmap =
                                Bitmap.createBitmap(bitmap, (int) maskOffset, 0, sMask.getWidth(), sMask.getHeight());

                        mAvatarPaint = new Paint();
                        mAvatarPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

                        mHasAvatar = true;
                        invalidateSelf();
                    }
                }
            });
        }
    }

    private Bitmap convertToAlphaMask(Bitmap b) {
        Bitmap a = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(a);
        c.drawBitmap(b, 0.0f, 0.0f, null);
        return a;
    }

    public static Bitmap drawMemberAtCenter(Context context,
            Bitmap srcBitmap, FamilyMemberHolder cluster, FamilyMember individualMember) {
        Bitmap bitmap = Bitmap.createBitmap(
                srcBitmap.getWidth(), srcBitmap.getHeight(), Config.ARGB_8888);
        bitmap.setDensity(srcBitmap.getDensity());
        // Built without a name, so only the pin or avatar is drawn. The avatar normally arrives
        // after this method returns, except for a cached image delivered at once.
        FamilyMemberDrawable fmd = new FamilyMemberDrawable(context, individualMember, false);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, null);
        int w = fmd.getIntrinsicWidth();
        int h = fmd.getIntrinsicHeight();
        // Ratio of the source bitmap's density to the screen density. At 240 against 480 it is
        // 0.5, so a 40 px pin counts as 20 px when placing it.
        float scale = (float)bitmap.getDensity() / (context).getResources().getDisplayMetrics().densityDpi;
        // x centres a width of scale*w. y starts scale*h above the vertical middle, which puts the
        // pin's bottom on the middle when scale is 1.
        float x = (float) ((bitmap.getWidth() -  scale * w) * 1f/ 2.0f);
        float y = (float) (bitmap.getHeight() * 1f / 2.0f - scale * h);
        canvas.save();
        canvas.translate(x,y);
        fmd.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mHasAvatar) {
            canvas.drawBitmap(sMask, 0.f, 0.f, mAvatarPaint);
        } else {
            canvas.drawBitmap(sDefaultPin, 0.f, 0.f, null);
        }

        if (mShowName && !TextUtils.isEmpty(mText)) {
            if (mHasAvatar) {
                canvas.drawBitmap(sInnerShadow, 0.f, 0.f, null);
            }

            // Text is centred on the mask's middle column, because both paints align CENTER. Its
            // baseline sits 13 dp above the bottom over an avatar and 15 dp over the default pin.
            canvas.drawText(
                    mText,
                    sMask.getWidth() / 2,
                    sMask.getHeight() - (mHasAvatar ? sWithAvatarBottomTextMarginPx
                            : sWithoutAvatarBottomTextMarginPx),
                    mHasAvatar ? sWithAvatarTextPaint : sWithoutAvatarTextPaint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return sMask.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return sMask.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        opacity = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    public BitmapDescriptor toBitmapDescriptor() {
        // Renders synchronously at the mask size into a fresh bitmap; draw ignores the bounds and
        // paints from the origin.
        Bitmap b = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(b);
    }
}
