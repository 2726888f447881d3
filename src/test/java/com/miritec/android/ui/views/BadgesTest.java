/*
 * Draws badge views and drawables into bitmaps and checks sampled pixels against the badge colour
 * or white. The draw helpers lay a view out at exactly w by h as a parent would, or set a
 * drawable's bounds, and AvatarsTest reuses them. The bell and the spinner counter follow the
 * active circle's unread notifications, so the test loads circles from the server, switches to the
 * test circle and resets the notification manager singleton before adding two notifications.
 */
package com.miritec.android.ui.views;

import static com.miritec.android.ui.views.AvatarsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgesTest extends ServerCase {
    /** Lays the view out at w x h, as a parent would, and draws it. */
    static Bitmap draw(View v, int w, int h) {
        v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        // EXACTLY specs force the size whatever the view asks for, and layout at (0, 0) lines the
        // view's pixels up with the bitmap's.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static Bitmap draw(Drawable d, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The bounds cover the whole bitmap, so the drawable fills it.
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }

    @Test
    public void badgesShowTheirCount() throws Exception {
        int red = context.getResources().getColor(R.color.badge_background);
        BadgeView badge = new BadgeView(context, Robolectric.buildAttributeSet().build());
        badge.setCount(7);
        // A count of 7 must put the badge colour at (12, 15) of a 40 by 30 badge.
        assertEquals(red, draw(badge, 40, 30).getPixel(12, 15));
        assertEquals(red, draw(new NavigationBadgeDrawable(context), 40, 40).getPixel(31, 4));

        // The bell and the circle's counter show the active circle's unread cards from the server.
        for (Circle circle : Circles.getAllFromApi(context)) {
            CircleManager.getInstance(context).addCircle(circle);
        }
        CircleManager.getInstance(context).switchToCircle(cid);
        Field f = NotificationCenterManager.class.getDeclaredField("instance");
        // The instance field is private and static, so it is cleared through reflection, and the
        // next getInstance then builds a fresh manager.
        f.setAccessible(true);
        f.set(null, null); // the previous test's database
        NotificationBellDrawable bell = new NotificationBellDrawable(context);
        // A pixel of 0 is fully transparent, so the bell shows no badge before any notification
        // exists.
        assertEquals(0, draw(bell, 48, 48).getPixel(20, 3));
        server.addNotification(cid, "ms", "Hi", uid);
        server.addNotification(cid, "ms", "Hello", uid);
        NotificationCenterManager.getInstance(context).refreshNotifications(cid);
        // The refresh is asynchronous, so the test waits for both notifications to count as unread
        // before drawing the bell again.
        await(() -> NotificationCenterManager.getInstance(context).getUnreadCount(cid) == 2);
        assertEquals(red, draw(bell, 48, 48).getPixel(20, 3));
        SpinnerNotificationCountDrawable counter = new SpinnerNotificationCountDrawable(context);
        counter.setCircleToListen(cid);
        assertEquals(Color.WHITE, draw(counter, 18, 18).getPixel(3, 9)); // the active circle's colours

        PillView pill = new PillView(context);
        pill.setChecked(true);
        assertTrue(pill.isChecked());
        // A checked pill switches its text colour to white.
        assertEquals(Color.WHITE, pill.getCurrentTextColor());
    }
}
