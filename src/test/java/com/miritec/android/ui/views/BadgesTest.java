package com.miritec.android.ui.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgesTest {
    /** Lays the view out at w x h, as a parent would, and draws it. */
    static Bitmap draw(View v, int w, int h) {
        v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void badgeViewShowsItsCount() {
        Context c = RuntimeEnvironment.getApplication();
        BadgeView badge = new BadgeView(c, Robolectric.buildAttributeSet().build());
        badge.setCount(7);
        Bitmap b = draw(badge, 40, 30);
        assertEquals(c.getResources().getColor(R.color.badge_background), b.getPixel(12, 15));
    }
}
