/*
 * Draws and caches default avatars for circle members. getBitmap takes up to two initials from the
 * first and last names and paints them centred in bold on a square avatar_size pixels wide. The
 * background is one of five colours chosen by the member's position. Results are kept in one
 * process-wide cache shared through the singleton.
 */
package com.miritec.android.ui.avatars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.LruCache;

import com.miritec.android.R;
import com.miritec.android.models.gson.FamilyMember;

/**
 * Makes a member's default avatar: the member's initials on a colour picked by the member's
 * position in the circle. Bitmaps are kept per member and initials.
 */
public class MemberBitmapLoader {

    private static final int[] COLORS = new int[]{
            Color.parseColor("#FFAD70"), Color.parseColor("#FF7670"), Color.parseColor("#B970FF"),
            Color.parseColor("#7B70FF"), Color.parseColor("#FF70A9")
    };
    private static MemberBitmapLoader sInstance;

    private final Resources mResources;
    /**
     * Holds at most 32 bitmaps, counted per entry since sizeOf isn't overridden; the least
     * recently used entry is dropped first.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(32);

    private MemberBitmapLoader(Context context) {
        mResources = context.getApplicationContext().getResources();
    }

    public static synchronized MemberBitmapLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MemberBitmapLoader(context);
        }
        return sInstance;
    }

    /**
     * The member's initials bitmap, or null when the member has no name to take them from.
     */
    public Bitmap getBitmap(FamilyMember member) {
        String initials = initial(member.firstName) + initial(member.lastName);
        if (initials.isEmpty()) {
            return null;
        }
        // The key includes id, initials and position, so a renamed or moved member gets a fresh
        // bitmap. For example, id 7 with initials "AB" at position 2 gives "7/AB/2".
        String key = member.getId() + "/" + initials + "/" + member.position;
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null) {
            int size = mResources.getDimensionPixelSize(R.dimen.avatar_size);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Math.abs keeps the index non-negative: position 7 picks COLORS[2], and -3 picks
            // COLORS[3].
            canvas.drawColor(COLORS[Math.abs(member.position) % COLORS.length]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mResources.getColor(R.color.member_avatar_initials));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(size * 0.4f);
            // The baseline is moved down by half of (descent + ascent), which is negative, so the
            // middle of the glyphs lands on the centre.
            canvas.drawText(initials, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            mCache.put(key, bitmap);
        }
        return bitmap;
    }

    private static String initial(String name) {
        name = name == null ? "" : name.trim();
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }
}
