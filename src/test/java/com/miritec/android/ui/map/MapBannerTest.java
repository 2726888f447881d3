/*
 * Drives MainMapActivity under Robolectric to check two things: the banner shown over the map and
 * what tapping it does, and the demo marker placed beside a member who is selected at launch. The
 * banner tests share mapWithBanner. It loads the circle from the fixture server into
 * CircleManager, clears any member selection, builds the activity and polls through
 * MapCase.waitFor until the title view has text. Each banner test then clicks the banner and
 * checks either the activity that was started or the server's invite state. Every test ends its
 * controller through pause, stop and destroy, so the next test starts with a fresh activity.
 */
package com.miritec.android.ui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.onboarding.OnboardingAddFamilyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapBannerTest extends ServerCase {

    @Test
    public void aLonelyAdminSeesTheBannerThatOpensAddingFamily() throws Exception {
        // mapWithBanner returns only after the title has text, so the assertion below reads a
        // settled title and not an empty one.
        ActivityController<MainMapActivity> c = mapWithBanner();
        final MainMapActivity a = c.get();
        assertEquals(context.getString(R.string.swrve_lonely_banner_title), ((TextView) a.findViewById(R.id.textTitle)).getText().toString());

        ((View) a.findViewById(R.id.imageBannerIcon).getParent()).performClick();
        // The click reaches the icon's parent view. The shadow records the start intent instead of
        // launching it, so the next started activity is the one the tap opened.
        assertEquals(OnboardingAddFamilyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Polls until the title view is no longer in the layout, within waitFor's ten-second
        // limit.
        MapCase.waitFor(() -> a.findViewById(R.id.textTitle) == null);
        c.pause().stop().destroy();
    }

    @Test
    public void aPendingInviteeAmongTheContactsShowsTheTalkToFamilyBannerThatResendsTheInvites() throws Exception {
        // The device contact shares its address with the pending invite added next. Both exist
        // before mapWithBanner builds the activity.
        com.miritec.android.ui.onboarding.DeviceContacts.install().add("Dee", "Lee", "dee@x.example");
        server.addPendingInvite(cid, uid, "Dee", "dee@x.example", null);
        ActivityController<MainMapActivity> c = mapWithBanner();
        final MainMapActivity a = c.get();
        assertEquals(context.getString(R.string.swrve_talk_to_family_title), ((TextView) a.findViewById(R.id.textTitle)).getText().toString());

        ((View) a.findViewById(R.id.imageBannerIcon).getParent()).performClick();
        // Success is judged on the server: the pending invites, as a JSON string, must show a
        // resent count of 1.
        MapCase.waitFor(() -> server.pendingInvites().toString().contains("\"resent\":1"));
        c.pause().stop().destroy();
    }

    /** The map of the circle as the server has it, once its banner shows a title. */
    private ActivityController<MainMapActivity> mapWithBanner() throws Exception {
        // The circle is fetched fresh from the fixture server and stored before the activity is
        // built. Clearing the selection makes the map start with no member picked.
        CircleManager.getInstance(context).addCircle(Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json));
        MainMapManager.clearSelection(context);
        // setup() runs create, start, resume and visible, so the activity is on screen before
        // polling begins.
        ActivityController<MainMapActivity> c = Robolectric.buildActivity(MainMapActivity.class, MainMapActivity.createIntent(context)).setup();
        final MainMapActivity a = c.get();
        // Both checks are needed, because the title view can exist before it has text. An empty
        // title would otherwise pass.
        MapCase.waitFor(() -> a.findViewById(R.id.textTitle) != null
                && ((TextView) a.findViewById(R.id.textTitle)).getText().length() > 0);
        return c;
    }

    @Test
    public void theDemoMemberStandsBesideTheLonelyAdminSelectedFromTheStart() throws Exception {
        // Gives uid a fix at 37.0, -122.0. The demo marker is expected at 37.007, -122.006, which
        // is +0.007 latitude and -0.006 longitude from it.
        server.setLocation(uid, 37.0, -122.0, 10f);
        CircleManager.getInstance(context).addCircle(Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json));
        MainMapManager.clearSelection(context);
        // This intent opens the map with uid already selected, instead of selecting it after
        // launch.
        ActivityController<MainMapActivity> c = Robolectric.buildActivity(MainMapActivity.class,
                MainMapFragment.getSelectMemberIntent(context, uid, cid)).setup();
        // The map fragment container's first child is taken as the MapView. markerAt matches
        // within 1e-6 degrees, so the demo marker must sit exactly at the offset point.
        android.view.ViewGroup container = c.get().findViewById(R.id.map_fragment_container);
        MapCase.waitFor(() -> {
            com.google.android.gms.maps.model.Marker demo = MapCase.markerAt(
                    ((com.google.android.gms.maps.MapView) container.getChildAt(0)).getMap().getMarkers(), 37.007, -122.006);
            return demo != null && demo.isVisible();
        });
        c.pause().stop().destroy();
    }
}
