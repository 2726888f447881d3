/*
 * Opens the main map on the test server's circle and checks what it draws and how it reacts:
 * member and place markers, selecting a member by tapping its marker, the profile pages, messaging
 * from a profile, the optional crime, offender and public-office layers, check-ins, and the
 * fragments left after recreation. Each test starts from openMap, which resets the selection and
 * remembered camera, sets up the activity and waits for six markers; closeMap destroys the
 * activity afterwards. Asynchronous loading is awaited with waitFor polling.
 */
package com.miritec.android.ui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.FragmentActivity;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.miritec.android.network.api.client.ApiClient;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.messaging.MessagingDatabase;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.messages.MessageThreadActivity;
import com.miritec.android.ui.notification_center.NotificationCenterActivity;
import com.miritec.android.ui.views.MainMapView;
import com.miritec.utils360.widgets.PanelState;
import com.miritec.utils360.widgets.SlidingUpPanelLayout;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

public class MainMapTest extends MapCase {
    protected ActivityController<MainMapActivity> controller;
    protected FragmentActivity activity;
    protected MainMapView view;
    /**
     * view and map are assigned inside the waitFor condition in openMap, so they hold the values
     * seen when that wait passed.
     */
    protected GoogleMap map;

    @Before
    public void openMap() throws Exception {
        // The selection is read and cleared through static MainMapManager methods, so it is reset
        // before each map opens.
        MainMapManager.clearSelection(context);
        // Setting the static last camera position starts the map as if last left at 37.0, -122.0,
        // zoom 12.
        MainMapManager.sLastCameraPosition = com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(at(37.0, -122.0), 12); // as last left
        controller = Robolectric.buildActivity(MainMapActivity.class, MainMapActivity.createIntent(context)).setup();
        activity = controller.get();
        // three members, two places and the hidden demo member
        waitFor(() -> (view = find(activity.findViewById(R.id.map_fragment_container))) != null
                && (map = view.getMap()) != null && map.getMarkers().size() == 6);
    }

    @After
    public void closeMap() {
        // Destroying after each test ends the activity before the next test builds another.
        controller.pause().stop().destroy();
    }

    private static MainMapView find(View v) {
        // Returns null while the container is missing, so waitFor keeps polling; once present, its
        // first child is taken as the map view.
        return v == null ? null : (MainMapView) ((ViewGroup) v).getChildAt(0);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsMembersAndPlacesAndSelectingAMemberOpensTheProfile() throws Exception {
        for (double[] p : new double[][] {{37.0, -122.0}, {37.01, -122.02}, {37.02, -121.99}, {37.03, -122.01}}) {
            assertNotNull(markerAt(map.getMarkers(), p[0], p[1]));
        }
        boolean schoolRadius = false;
        // A circle of exactly 300 must be among those drawn; a map circle's radius is in metres.
        for (Circle c : map.getCircles()) schoolRadius |= c.getRadius() == 300;
        assertTrue(schoolRadius);

        // Tapping the marker at 37.01, -122.02 selects Bob; the wait also needs the camera to move
        // there.
        tap(view, markerAt(map.getMarkers(), 37.01, -122.02));
        waitFor(() -> bob.equals(MainMapManager.getSelectedMemberId())
                && map.getCameraPosition().target.latitude == 37.01);
        assertEquals(-122.02, map.getCameraPosition().target.longitude, 1e-9);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        LinearLayout carousel = (LinearLayout) activity.findViewById(R.id.ll_carousel);
        // Bob's card is second in the carousel, so child 1 must be selected and child 0 not.
        assertTrue(carousel.getChildAt(1).isSelected() && !carousel.getChildAt(0).isSelected());

        final View[] page = new View[1];
        // The page is accepted only once travel time, address and places have all loaded into it.
        waitFor(() -> (page[0] = profileOf(bob)) != null && text(page[0], R.id.button_navigation).endsWith("min away")
                && text(page[0], R.id.address1).equals("Near Main St")
                && placeNames(page[0]).equals("Home School Work")); // the circle's places, then a type it lacks
        assertEquals("Bob", text(page[0], R.id.name));
        assertEquals(View.VISIBLE, page[0].findViewById(R.id.places_title).getVisibility());
    }

    @Test
    public void invitedMembersGetNoProfilePageAndStayInTheCircle() throws Exception {
        // A pending invite adds Dee; the circle is fetched again and stored, then the update
        // broadcast is sent.
        server.addPendingInvite(cid, uid, "Dee", "dee@x.example", null);
        CircleManager.getInstance(context).addCircle(com.miritec.android.models.gson.Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json));
        context.sendBroadcast(new Intent(context.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.map_profile_pager);
        // The pager keeps three pages while the circle holds four members, so the invited member
        // gets no page yet is still counted.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(4, CircleManager.getInstance(context).getActiveCircle().getFamilyMembers().size());
    }

    @Test
    public void messageThreadFromTheProfileKeepsItsMessagesInTheStore() throws Exception {
        for (String text : new String[] {"Hi+Ann", "Dinner%3F"}) {
            // The texts are form-encoded, so they stand for "Hi Ann" and "Dinner?"; each send must
            // return 200.
            assertEquals(200, send(bob, "POST", "/v3/circles/" + cid + "/threads/message", "text=" + text + "&receiverIds=" + uid));
        }
        tap(view, markerAt(map.getMarkers(), 37.01, -122.02));
        final View[] page = new View[1];
        waitFor(() -> (page[0] = profileOf(bob)) != null);
        page[0].findViewById(R.id.button_message).performClick();
        ActivityController<MessageThreadActivity> thread = Robolectric.buildActivity(MessageThreadActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        ListView list = (ListView) thread.get().findViewById(R.id.message_list);
        waitFor(() -> list.getCount() == 2);
        ((TextView) thread.get().findViewById(R.id.message_text)).setText("Yes");
        thread.get().findViewById(R.id.message_send).performClick();
        // The reply "Yes" must make three messages in the list.
        waitFor(() -> list.getCount() == 3);
        Cursor threads = MessagingDatabase.getInstance(context).getThreads(cid);
        // moveToFirst must succeed and exactly one thread exist; its first column is used as the
        // thread id below.
        assertTrue(threads.moveToFirst() && threads.getCount() == 1);
        assertEquals(3, MessagingDatabase.getInstance(context).getMessages(threads.getString(0)).getCount());

        // While the thread is paused, Bob writes to the same thread id; after resume the message
        // must arrive as the fourth row, prefixed with his full name.
        thread.pause(); // Bob writes while the thread is away
        send(bob, "POST", "/v3/circles/" + cid + "/threads/message", "text=Great&threadId=" + threads.getString(0));
        thread.resume();
        waitFor(() -> list.getCount() == 4);
        assertEquals("Bob Lee: Great", list.getItemAtPosition(3));
        thread.pause().stop().destroy();
    }

    /** The map options' layer switches, as the options screen sets them on the user. */
    private void layers(boolean on) throws Exception {
        // All three layer switches are set together and saved on the stored user.
        User user = UserManager.getInstance(context).getUser();
        user.setMapCrime(on);
        user.setMapSexOffenders(on);
        user.setMapPolice(on);
        UserManager.getInstance(context).saveUser(user);
        // Pausing and resuming stands in for returning from the options screen.
        controller.pause().resume(); // back from the options screen
        long resumed = System.currentTimeMillis();
        // The wait is on wall-clock time alone and passes once a full second has gone since the
        // resume.
        waitFor(() -> System.currentTimeMillis() > resumed + 1000); // the overlays hear of it
        // Moving to 37.0, -122.0 at zoom 14 sets the visible region the layers load for.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at(37.0, -122.0), 14));
    }

    @Test
    public void crimesShowOnlyFromTheUsersCrimePeriod() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Times are seconds since the epoch: 7 × 86400 is one week back and 365 × 86400 one year
        // back.
        server.addCrime("c1", "Theft", "Last week", 37.001, -122.001, now - 7 * 86400);
        server.addCrime("c2", "Theft", "Last year", 37.002, -122.002, now - 365 * 86400);
        User user = UserManager.getInstance(context).getUser();
        user.setMapCrimeDuration("1m"); // as the map options screen sets it
        UserManager.getInstance(context).saveUser(user);
        layers(true);
        // With the "1m" period the week-old crime must appear and the year-old one must not.
        waitFor(() -> markerAt(map.getMarkers(), 37.001, -122.001) != null);
        assertNull(markerAt(map.getMarkers(), 37.002, -122.002));
    }

    @Test
    public void layersLoadForTheVisibleRegionWhenSwitchedOnAndGoWhenSwitchedOff() throws Exception {
        server.addCrime("c1", "Theft", "Bike stolen", 37.001, -122.001, System.currentTimeMillis() / 1000);
        // The crime at 40.0, -100.0 lies outside the visible region, so it must never load.
        server.addCrime("c2", "Theft", "Far away", 40.0, -100.0, System.currentTimeMillis() / 1000);
        server.addOffender("o1", "John Doe", 37.002, -122.002);
        server.addPublicOffice("p1", "police", "Central station", 37.003, -122.003);
        server.addPublicOffice("f1", "fire", "Station 9", 37.004, -122.004);
        layers(true);
        // The nearby crime, offender and police office must all load once the layers are on.
        waitFor(() -> markerAt(map.getMarkers(), 37.001, -122.001) != null && markerAt(map.getMarkers(), 37.002, -122.002) != null
                && markerAt(map.getMarkers(), 37.003, -122.003) != null);
        assertNull(markerAt(map.getMarkers(), 37.004, -122.004)); // fire stations are off
        assertNull(markerAt(map.getMarkers(), 40.0, -100.0));

        tap(view, markerAt(map.getMarkers(), 37.001, -122.001));
        // Tapping a crime marker must show a dialog whose message starts with the crime's
        // description.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().startsWith("Bike stolen"));
        ShadowDialog.getLatestDialog().dismiss();

        // Switching off must remove all three kinds of marker, and switching on again must bring
        // them back.
        layers(false);
        waitFor(() -> markerAt(map.getMarkers(), 37.001, -122.001) == null && markerAt(map.getMarkers(), 37.002, -122.002) == null
                && markerAt(map.getMarkers(), 37.003, -122.003) == null);
        layers(true); // and back again
        waitFor(() -> markerAt(map.getMarkers(), 37.001, -122.001) != null && markerAt(map.getMarkers(), 37.003, -122.003) != null);
    }

    @Test
    public void aReturnWithAMemberSelectedLeavesTheCircleListForLater() throws Exception {
        // Child 0 of the toolbar is the circle spinner while no member is selected.
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        tap(view, markerAt(map.getMarkers(), 37.01, -122.02));
        waitFor(() -> !(toolbar.getChildAt(0) instanceof android.widget.Spinner)); // the circle list leaves
        controller.pause().resume(); // leaving the map and coming back
        // Clearing the selection after the return must bring the spinner back with "Family"
        // chosen.
        MainMapManager.clearSelection(context);
        waitFor(() -> toolbar.getChildAt(0) instanceof android.widget.Spinner);
        assertEquals("Family", ((android.widget.Spinner) toolbar.getChildAt(0)).getSelectedItem());
    }

    @Test
    public void aTapOnAnEmptySpotOfTheMapClearsTheSelection() throws Exception {
        tap(view, markerAt(map.getMarkers(), 37.01, -122.02));
        waitFor(() -> bob.equals(MainMapManager.getSelectedMemberId()));
        View tips = activity.findViewById(R.id.coach_mark_overlay);
        // At most two clicks, each only while the overlay is still visible, clear it before the
        // touch is sent.
        for (int i = 0; i < 2 && tips.getVisibility() == View.VISIBLE; i++) tips.performClick(); // a new user's map tips
        View container = activity.findViewById(R.id.map_fragment_container);
        int[] at = new int[2];
        // getLocationInWindow fills the array with the container's x and y in the window.
        container.getLocationInWindow(at);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // A down and an up at a quarter of the container's width and height from its corner
            // make one tap there.
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action,
                    at[0] + container.getWidth() / 4, at[1] + container.getHeight() / 4, 0));
        }
        waitFor(() -> !MainMapManager.isMemberSelected());
    }

    @Test
    public void aMemberLocatedWhileTheMapIsOpenGetsAPin() throws Exception {
        String dee = server.addUser("Dee", "Lee", "dee@x.example", "secret");
        server.addMember(cid, dee, false);
        com.miritec.android.services.UpdateService.requestAllCircles(context); // Dee joins, not located yet
        // The wait confirms the refresh has stored Dee as a fourth member before her location is
        // set.
        waitFor(() -> CircleManager.getInstance(context).getActiveCircle().getFamilyMembers().size() == 4);
        server.setLocation(dee, 37.05, -122.05, 10f);
        com.miritec.android.services.InstantLocationService.requestLocation(context, dee, cid); // her profile's refresh
        // Once the server has her location, the request must put a pin at 37.05, -122.05.
        waitFor(() -> markerAt(map.getMarkers(), 37.05, -122.05) != null);
    }

    @Test
    public void theToolbarsTextReadsOnItsBackground() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        TextView family = (TextView) ((android.widget.Spinner) toolbar.getChildAt(0)).getSelectedView();
        int background = ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor();
        // The contrast ratio of the selected circle name to the toolbar background must be at
        // least 4.5; the background must be a ColorDrawable for the cast to work.
        assertTrue(android.support.v4.graphics.ColorUtils.calculateContrast(family.getCurrentTextColor(), background) >= 4.5);
    }

    @Test
    public void aCheckInFromTheMapGivesACardWithItsAccuracyAndNoNullLines() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(37.5);
        here.setLongitude(-122.25);
        // 30 m of accuracy is expected as 98 ft: 30 × 3.28084 is about 98.4.
        here.setAccuracy(30);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_checkin));
        // Pending transactions run at once so the check-in dialog exists before its positive
        // button is pressed.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Checked in".equals(ShadowToast.getTextOfLatestToast()));
        // Nulling the static singleton makes the notification centre build a fresh manager, so
        // only this check-in is listed.
        ReflectionHelpers.setStaticField(NotificationCenterManager.class, "instance", null); // a previous test's
        RecyclerView list = Robolectric.buildActivity(NotificationCenterActivity.class,
                NotificationCenterActivity.createIntent(context, null, cid)).setup().get().findViewById(R.id.notification_list);
        waitFor(() -> list.getChildCount() == 1);
        // The expected text has empty lines where the address lines would go, with no "null" text
        // in them.
        assertEquals("Checked in at\n\n\nAccuracy: 98 ft", ((TextView) list.getChildAt(0).findViewById(R.id.nc_message)).getText().toString());
    }

    @Test
    public void aRecreatedMapHoldsOneCarouselAndOneProfilePager() throws Exception {
        // recreate rebuilds the activity as on a configuration change; the new instance replaces
        // activity for the checks.
        activity = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int carousels = 0, pagers = 0;
        for (android.support.v4.app.Fragment main : activity.getSupportFragmentManager().getFragments()) {
            // Child fragments of each top-level fragment are counted, so a carousel or pager added
            // twice on recreation shows as a count of two.
            for (android.support.v4.app.Fragment f : main.getChildFragmentManager().getFragments()) {
                carousels += f instanceof MapCarouselFragment ? 1 : 0;
                pagers += f instanceof MapProfilePagerFragment ? 1 : 0;
            }
        }
        // Both counts are compared as one string so a failure shows both.
        assertEquals("1 carousel, 1 pager", carousels + " carousel, " + pagers + " pager");
    }

    private String placeNames(View page) {
        LinearLayout places = (LinearLayout) page.findViewById(R.id.places_list);
        String names = "";
        // Joins each place row's name with spaces, giving "Home School Work" for three places.
        for (int i = 0; i < places.getChildCount(); i++) names += " " + text(places.getChildAt(i), R.id.name);
        return names.trim();
    }

    /** The view of the profile page of the member, once shown in the pager. */
    private View profileOf(String memberId) {
        // Walks from the main fragment to the pager fragment in its container, then through the
        // pager's page fragments.
        for (android.support.v4.app.Fragment f : ((MapProfilePagerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment).getChildFragmentManager()
                .findFragmentById(R.id.mapProfilePagerFragmentContainer)).getChildFragmentManager().getFragments()) {
            // Only a resumed page for the member counts; null is returned until then, so waitFor
            // keeps polling.
            if (f instanceof MapProfileFragment && memberId.equals(((MapProfileFragment) f).getMemberId()) && f.isResumed()) {
                return f.getView();
            }
        }
        return null;
    }
}
