/*
 * Robolectric tests, with native graphics, for the app's smaller custom views and for
 * SlidingUpPanelLayout. Each view is built on its own and then drawn at a fixed size with
 * BadgesTest.draw, measured, clicked or given touch events. It is then checked through its text,
 * child visibility, reported size, panel state or bitmap pixels. firstPainted reduces a drawn
 * bitmap to whether anything was painted, which the confetti checks rely on.
 */
package com.miritec.android.ui.views;

import static com.miritec.android.ui.views.BadgesTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miritec.android.R;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Notification.Participant;
import com.miritec.android.ui.view.EllipsizingTextView;
import com.miritec.android.ui.view.FlipMenu;
import com.miritec.android.ui.view.FlipMenuItem;
import com.miritec.utils360.widgets.PanelState;
import com.miritec.utils360.widgets.SlidingUpPanelLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherViewsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void textViews() {
        EllipsizingTextView ellipsizing = new EllipsizingTextView(ctx, Robolectric.buildAttributeSet().build());
        // A one-slot array lets the lambda record the listener's last value, since a captured
        // local must be effectively final.
        boolean[] heard = {false};
        ellipsizing.addEllipsizeListener(ellipsized -> heard[0] = ellipsized);
        ellipsizing.setText("one two three four five six seven eight nine ten eleven twelve thirteen");
        // A 100-pixel width leaves too little room for the thirteen words, so the view must cut
        // the text and report it.
        draw(ellipsizing, 100, 200);
        assertTrue(ellipsizing.isEllipsized() && heard[0]);
        assertTrue(ellipsizing.getText().toString().endsWith("…"));

        CardDetailsTextView details = new CardDetailsTextView(ctx, Robolectric.buildAttributeSet().build());
        // The second argument names the current user, so "Me" is left out and only Ann and Bob
        // appear in the expected text.
        details.setParticipants(Arrays.asList(new Participant("me", "Me"), new Participant("a", "Ann"), new Participant("b", "Bob")), "me");
        // 5 * 60000 ms is five minutes, hence "5 minutes ago".
        details.setTimestamp(System.currentTimeMillis() - 5 * 60000);
        draw(details, 400, 40);
        assertEquals("With Ann, Bob, 5 minutes ago", details.getText().toString());

        TextIconView icon = new TextIconView(ctx);
        icon.setIcon(R.drawable.dash_icon);
        // Index 1 of getCompoundDrawables is the top drawable, in the order left, top, right,
        // bottom.
        assertNotNull(icon.getCompoundDrawables()[1]);

        StackedAnimationView stacked = new StackedAnimationView(ctx);
        stacked.setText("Locating");
        stacked.startSpinningAnimation();
        // The test expects the spinner as child 0 and the label as child 1.
        ImageView spinner = (ImageView) stacked.getChildAt(0);
        assertNotNull(spinner.getAnimation());
        stacked.hardStopSpinningAnimation();
        // Either outcome passes, since the animation may not have started by the time it is
        // stopped.
        assertTrue(spinner.getAnimation().hasEnded() || !spinner.getAnimation().hasStarted());
        assertEquals("Locating", ((TextView) stacked.getChildAt(1)).getText().toString());
    }

    @Test
    public void flipMenuRowsOpenAndClose() {
        FlipMenu menu = new FlipMenu(ctx);
        FlipMenuItem item = menu.addMenuItem("Hours", "9 to 5");
        View data = item.findViewById(R.id.data_views);
        // Each click on the title row toggles the data row: the first click shows it and the
        // second hides it again.
        item.findViewById(R.id.title_wrap).performClick();
        assertEquals(View.VISIBLE, data.getVisibility());
        assertEquals("9 to 5", ((TextView) item.findViewById(R.id.data)).getText().toString());
        item.findViewById(R.id.title_wrap).performClick();
        assertEquals(View.GONE, data.getVisibility());
        assertEquals(View.GONE, menu.addMenuItem("Plain", false).findViewById(R.id.arrow).getVisibility());
        assertEquals(item, menu.getMenuItem(0));
    }

    @Test
    public void layoutsReportTheirSize() {
        int[] linear = new int[2];
        int[] relative = new int[2];
        LinearLayoutWithSizeChangeListener l = new LinearLayoutWithSizeChangeListener(ctx);
        l.setOnSizeChangeListener((w, h) -> { linear[0] = w; linear[1] = h; });
        RelativeLayoutWithSizeChangeListener r = new RelativeLayoutWithSizeChangeListener(ctx);
        r.setOnSizeChangeListener((w, h) -> { relative[0] = w; relative[1] = h; });
        LinearLayout root = new LinearLayout(ctx);
        root.addView(l, 200, 100);
        root.addView(r, 200, 100);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        // Running the main looper's pending work performs the layout pass, and the size callbacks
        // fire during that pass.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, linear[0]);
        assertEquals(100, relative[1]);

        WrapContentHeightViewPager pager = new WrapContentHeightViewPager(ctx);
        TextView page = new TextView(ctx);
        page.setText("page");
        pager.addView(page);
        // The width is exactly 300 and the height at most 500. A pager that filled the space would
        // measure 500, so the asserts require it to take its page's height instead.
        pager.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertTrue(pager.getMeasuredHeight() > 0 && pager.getMeasuredHeight() < 500);
        assertEquals(page.getMeasuredHeight(), pager.getMeasuredHeight());
    }

    @Test
    public void drawingViews() {
        ConfettiView confetti = new ConfettiView(ctx, Robolectric.buildAttributeSet().build());
        draw(confetti, 100, 100);
        confetti.startWave(20);
        // A wave of 20 must leave at least one non-transparent pixel. After clear() the bitmap
        // must be fully transparent.
        assertNotNull(firstPainted(draw(confetti, 100, 100)));
        confetti.clear();
        assertNull(firstPainted(draw(confetti, 100, 100)));

        CircleIconView icon = new CircleIconView(ctx, Robolectric.buildAttributeSet().build());
        draw(icon, 100, 100);
        // The circle is parsed from JSON with type CAREGIVERS and colour #FF0000, which is the red
        // checked below.
        icon.setCircle(new Gson().fromJson("{\"type\":\"CAREGIVERS\",\"color\":\"#FF0000\"}", Circle.class));
        Bitmap circle = draw(icon, 100, 100);
        assertEquals(Color.RED, circle.getPixel(50, 8)); // the ring in the circle's colour
        assertEquals(Color.parseColor("#26A69A"), circle.getPixel(50, 50)); // the caregivers icon

        GifView gif = new GifView(ctx, Robolectric.buildAttributeSet().build());
        // A MeasureSpec of 0 is UNSPECIFIED with size 0. A fresh GifView measured that way must
        // come out 0 wide.
        gif.measure(0, 0);
        assertEquals(0, gif.getMeasuredWidth());
    }

    /**
     * Scans column by column, top to bottom within each column. Returns the first pixel whose
     * alpha byte is not 0 as {x, y}, or null when the whole bitmap is transparent.
     */
    static int[] firstPainted(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // The unsigned shift keeps only the alpha byte, as 0 to 255; for 0x80FF0000 it
                // gives 128.
                if ((b.getPixel(x, y) >>> 24) != 0) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    @Test
    public void panelWithoutClickableChildrenIsDraggedUp() {
        SlidingUpPanelLayout panel = new SlidingUpPanelLayout(ctx);
        panel.addView(new View(ctx));
        panel.addView(new View(ctx));
        // The panel is measured and laid out at 480 by 1600 so that touch positions land on it.
        // Both children are plain views that do not handle clicks.
        panel.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 1600);
        panel.setPanelState(PanelState.COLLAPSED);
        // Down at y 1550 near the bottom, a move up 650 pixels to 900, and a release there. Every
        // event uses x 240, the middle of the 480 width.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 1550}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}};
        for (int[] m : moves) panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 240, m[1], 0));
        // A drag of that length starting from COLLAPSED must leave the panel ANCHORED.
        assertEquals(PanelState.ANCHORED, panel.getPanelState());
    }
}
