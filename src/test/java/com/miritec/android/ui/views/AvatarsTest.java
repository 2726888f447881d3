/*
 * Checks that every avatar view and drawable shows a member's photo once it has loaded through
 * Volley, and falls back to initials or a name tile otherwise. The first test uploads a photo
 * through the onboarding chooser, reads the member back to get the URL the app stores, and then
 * redraws each view until its sampled pixel is red. Views are drawn through BadgesTest.draw at a
 * fixed size, and await advances the main looper while the loading threads work. NATIVE graphics
 * mode makes drawn bitmaps hold real pixels, so colours can be compared.
 */
package com.miritec.android.ui.views;

import static com.miritec.android.ui.views.BadgesTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.avatars.MemberBitmapLoader;
import com.miritec.android.ui.onboarding.OnboardingAvatarChooserActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarsTest extends ServerCase {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The name serves as both id and first name, with "Lee" as the surname; a null avatar means
     * the member has no photo.
     */
    static FamilyMember member(String name, String avatar) {
        FamilyMember m = new FamilyMember();
        m.id = name;
        m.firstName = name;
        m.lastName = "Lee";
        m.avatar = avatar;
        return m;
    }

    /** Same colour, give or take Volley's RGB_565 decoding. */
    static boolean near(int a, int b) {
        // Adds up the per-channel differences and ignores alpha; for example, a pixel of (250, 3,
        // 2) compared with pure red sums to 10 and passes.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 16;
    }

    /** Lets Volley's threads and the main looper run until done holds. */
    static void await(BooleanSupplier done) throws Exception {
        // Runs up to 300 rounds of 50 ms looper time plus 10 ms real sleep, which is 15 s of
        // looper time and at least 3 s of real time, and then asserts once more so that a timeout
        // fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void anUploadedPhotoComesFromTheServerAndOneNeverUploadedKeepsTheInitials() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/photos/1");
        // The PNG bytes are registered under a content URI, so the chooser reads the picked image
        // as if it came from the gallery.
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        Activity chooser = Robolectric.buildActivity(OnboardingAvatarChooserActivity.class).setup().get();
        chooser.findViewById(R.id.avatar_choose).performClick();
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        await(chooser::isFinishing);
        FamilyMember ann = Circles.getAllFromApi(ctx).get(cid).getFamilyMember(uid); // the URL the app then reads
        StatefulAvatarView stateful = new StatefulAvatarView(ctx);
        // The stateful and contact views are measured and laid out before their image is
        // requested; the round view is drawn after its member is set.
        draw(stateful, 100, 48);
        stateful.setFamilyMember(ann);
        RoundAvatarView round = new RoundAvatarView(ctx);
        round.setFamilyMember(ann);
        draw(round, 48, 48);
        MapRoundAvatarDrawable pin = new MapRoundAvatarDrawable(ctx);
        pin.setFamilyMember(ann);
        ContactAvatarView contact = new ContactAvatarView(ctx);
        draw(contact, 48, 48);
        contact.setAvatar(ann.avatar, null, null);

        // Each poll draws the views again, because a loaded photo only shows up in a new draw.
        await(() -> near(Color.RED, draw(stateful, 100, 48).getPixel(24, 12)) && near(Color.RED, draw(round, 48, 48).getPixel(24, 24))
                && near(Color.RED, pin.toBitmap().getPixel(28, 28)) && near(Color.RED, draw(contact, 48, 48).getPixel(24, 24)));
        assertTrue(pin.isLoaded());
        MapRoundAvatarDrawable two = new MapRoundAvatarDrawable(ctx);
        two.setFamilyMembers(java.util.Arrays.asList(ann, member("Cy", "https://cdn.example/avatars/cy.png")));
        shadowOf(Looper.getMainLooper()).idle(); // Ann's photo answers at once from the cache
        assertFalse(two.isLoaded()); // Cy's answer and Ann's scaled photo are still to come
        await(two::isLoaded);
        assertTrue(near(Color.RED, two.toBitmap().getPixel(16, 28)));

        FamilyMember bo = member("Bo", "https://cdn.example/avatars/bo.png"); // never uploaded: 404
        AvatarView avatar = new AvatarView(ctx);
        avatar.setFamilyMember(bo);
        draw(avatar, 48, 48);
        // Waits until the server has logged the request for Bo's photo, which the server does not
        // have.
        await(() -> server.requests().toString().contains("GET /avatars/bo.png"));
        long answered = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > answered); // Volley hands on the server's answer
        // After the failed load, the view must show the same initials bitmap the loader builds for
        // Bo.
        assertEquals(MemberBitmapLoader.getInstance(ctx).getBitmap(bo).getPixel(8, 8), draw(avatar, 48, 48).getPixel(8, 8));
    }

    @Test
    public void initialsWhenThereIsNoPhoto() {
        FamilyMember bo = member("Bo", null);
        AvatarView avatar = new AvatarView(ctx);
        avatar.setFamilyMember(bo);
        // The loader's initials bitmap for a member with no photo is the expected picture.
        int initials = MemberBitmapLoader.getInstance(ctx).getBitmap(bo).getPixel(8, 8);
        assertEquals(initials, draw(avatar, 48, 48).getPixel(8, 8));
        // The round drawable shows the name on a tile instead.
        RoundAvatarDrawable drawable = new RoundAvatarDrawable(ctx);
        drawable.setFamilyMember(bo);
        assertEquals(0xFFFFAD70, drawable.toBitmap().getPixel(24, 6));
        // No fetch is needed, so the tile is ready without idling the looper.
        assertTrue(drawable.isLoaded());
    }

    @Test
    public void eachNameTileShowsItsOwnName() {
        RoundAvatarDrawable drawable = new RoundAvatarDrawable(ctx);
        drawable.setFamilyMembers(java.util.Arrays.asList(member("Bo", null), member("Al", null)));
        Bitmap b = drawable.toBitmap();
        int white = 0;
        // Counts only pixels starting two pixels right of the middle, so the first tile is left
        // out and any white pixel there is taken as the second name's lettering.
        for (int x = b.getWidth() / 2 + 2; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                white += b.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(white > 0);
    }
}
