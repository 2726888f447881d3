/*
 * Exercises the notification centre against the fixture server. Cards are created on the server,
 * the circles are fetched and stored, NotificationCenterActivity is built, and the test polls
 * until its RecyclerView adapter holds the expected number of cards. bind finds a card by its
 * server message and binds a fresh holder for it, so assertions read what the adapter renders;
 * check compares the holder class, text and buttons. Server state is read back as JSON strings,
 * and consumed matches a regular expression against that string. Button tests click a bound
 * holder, then poll, idle the looper, or pop the activity and service starts that Robolectric
 * recorded.
 */
package com.miritec.android.ui.notification_center;

import static com.miritec.android.ui.nudges.NudgesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.managers.PanicManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.services.LocationSharingService;
import com.miritec.android.ui.lists.ToDoListActivity;
import com.miritec.android.ui.messages.MessageThreadActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NotificationCenterTest extends ServerCase {
    private String bob;
    /**
     * Set by open; bind and the dismiss tests need open to have run first.
     */
    private RecyclerView list;
    private NotificationCenterAdapter adapter;

    @Before
    public void twoMembers() throws Exception {
        // Nulls NotificationCenterManager's static instance field through reflection before each
        // test. getDeclaredField throws NoSuchFieldException if that field is renamed.
        Field f = NotificationCenterManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null); // the previous test's database
        bob = server.addUser("Bob", "Ray", "bob@x.example", "pw");
        // bob joins cid, so cards can name a second member as their subject.
        server.addMember(cid, bob, false);
    }

    private String card(String type, String message, String extras) {
        // Adds a card of the given type and message about bob and returns its id. Extras, when
        // given, is a JSON string stored beside the card.
        String nid = server.addNotification(cid, type, message, bob);
        if (extras != null) {
            server.putNotificationExtras(nid, extras);
        }
        return nid;
    }

    /** A pending invite of Cy and its card (about Cy). */
    private void inviteCard() {
        server.addPendingInvite(cid, uid, "Cy", "cy@x.example", null);
        // Takes the first pending invite, so it assumes this is the only one. Its memberId becomes
        // the card's subject.
        JsonElement invite = server.pendingInvites().get(0);
        server.addNotification(cid, "TYPE_PENDING_INVITE", "inv", invite.getAsJsonObject().get("memberId").getAsString());
    }

    /** Opens the centre on the circle and waits for its n cards. */
    private void open(int n) throws Exception {
        // Every circle from the API is stored and cid made current before the activity is built,
        // so the centre opens on that circle.
        for (Circle circle : Circles.getAllFromApi(context)) {
            CircleManager.getInstance(context).addCircle(circle);
        }
        CircleManager.getInstance(context).switchToCircle(cid);
        list = (RecyclerView) Robolectric.buildActivity(NotificationCenterActivity.class,
                NotificationCenterActivity.createIntent(context, null, cid)).setup().get().findViewById(R.id.notification_list);
        adapter = (NotificationCenterAdapter) list.getAdapter();
        // The wait requires exactly n cards, so extra cards keep it from passing as well.
        await(() -> adapter.getItemCount() == n);
    }

    /** A holder bound to the card whose server message is given. */
    private NotificationViewHolder bind(String message) {
        // Scans in adapter order and binds the first card whose extras message equals the text.
        // The holder is created for that position's view type, so its class reflects the type
        // chosen for the card.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (message.equals(adapter.getNotification(i).extras.message)) {
                NotificationViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                return holder;
            }
        }
        // With no match, the test fails and names the missing message.
        throw new AssertionError("no card " + message);
    }

    private static void check(NotificationViewHolder h, Class<?> type, String message, String primary, String secondary) {
        assertEquals(type, h.getClass());
        // startsWith allows trailing text such as address lines; the actual text serves as the
        // failure message.
        assertTrue(h.messageView.getText().toString(), h.messageView.getText().toString().startsWith(message));
        assertEquals(primary, h.primaryButton.getText().toString());
        // A null secondary label means the button must be GONE; otherwise it must be VISIBLE with
        // that label.
        assertEquals(secondary != null ? View.VISIBLE : View.GONE, h.secondaryButton.getVisibility());
        if (secondary != null) {
            assertEquals(secondary, h.secondaryButton.getText().toString());
        }
    }

    private boolean consumed(String message) {
        // Matches the whole notifications JSON as one string. It needs a consumed messageStatus
        // followed, with no closing brace between them, by extras whose message starts with the
        // text. The message enters the regex unescaped, and the prefix match means "check" would
        // also match "checked".
        return server.notifications(cid).toString().matches(".*\"messageStatus\":\"consumed\"[^}]*\"extras\":\\{\"message\":\"" + message + ".*");
    }

    @Test
    public void showsTheCirclesCardsOnePerTypeWithTextsAndButtons() throws Exception {
        card("fc", "Hi there", null);
        card("r", "check", null);
        card("gfi", "gf", "{\"placeName\":\"School\",\"type\":\"gfi\",\"timestamp\":1500000000}");
        card("plu", "lu", "{\"listName\":\"Groceries\",\"added\":2,\"completed\":1}");
        card("pa", "help", "{\"address1\":\"1 Main St\"}");
        inviteCard();
        // One card of each kind created above, six in all.
        open(6);
        check(bind("Hi there"), BasicViewHolder.class, "Hi there", "Reply", "View");
        NotificationViewHolder h = bind("check");
        check(h, BasicViewHolder.class, "Let your circle know where you are.", "Share location", "Maybe later");
        assertEquals("Check-in requested", h.footerView.getText().toString());
        h = bind("gf");
        // The geofence card has no message text of its own, so the empty prefix passes. The gfi
        // type and placeName give "Arrived at School".
        check(h, GeofenceViewHolder.class, "", "View place", "Dismiss");
        assertEquals("Arrived at School", ((TextView) h.geofenceContainer.findViewById(R.id.title)).getText().toString());
        h = bind("lu");
        check(h, ListViewHolder.class, "Groceries changed", "View list", "OK");
        // added=2 and completed=1 each become their own line, with the singular "item" used for 1.
        assertEquals("2 items added", ((TextView) h.itemsContainer.getChildAt(0)).getText().toString());
        assertEquals("1 item done", ((TextView) h.itemsContainer.getChildAt(1)).getText().toString());
        h = bind("help");
        check(h, LocationViewHolder.class, "Bob Ray sent a help alert.", "OK", "Call");
        assertEquals(View.VISIBLE, h.panicIndicator.getVisibility());
        h = bind("inv");
        check(h, BasicViewHolder.class, "You invited Cy to Family.", "Send reminder", "Dismiss"); // Ann is admin
        assertEquals("Cy has not joined Family yet", h.footerView.getText().toString());
    }

    @Test
    public void aHelpAlertSentFromTheAppPrintsItsAddressLinesWithoutNull() throws Exception {
        PanicManager.sendPanic(context, cid); // no address was sent with a location: empty lines
        open(1);
        String text = bind("Ann needs help").messageView.getText().toString();
        assertTrue(text, text.startsWith("Ann Lee sent a help alert.") && !text.contains("null"));
    }

    @Test
    public void actionsOnTheServerTurnTheCardPendingThenHandled() throws Exception {
        inviteCard();
        card("r", "check", null);
        card("sl", "share", null);
        open(3);
        NotificationViewHolder h = bind("inv");
        h.primaryButton.performClick(); // send a reminder
        // While the action runs, the card dims to 0.6 alpha and shows its progress bar.
        assertEquals(0.6f, h.card.getAlpha(), 0);
        assertEquals(View.VISIBLE, h.progressBar.getVisibility());
        // Both the resent invite and the consumed status must appear on the server.
        await(() -> server.pendingInvites().toString().contains("\"resent\":1") && consumed("inv"));
        await(() -> bind("inv").dismissLayer.getVisibility() == View.GONE); // handled: its footer shows

        Location here = new Location("gps");
        here.setLatitude(37.5);
        here.setLongitude(-122.25);
        // A sticky broadcast carrying a location gives the check-in a known position. It is sent
        // before the click so the action can read it.
        context.sendStickyBroadcast(new Intent(context.getPackageName() + ".location.STICKY_LOCATION").putExtra("last-best-location", here));
        bind("check").primaryButton.performClick(); // check in
        // The user's location on the server must now contain 37.5, the latitude that was sent.
        await(() -> server.location(uid) != null && server.location(uid).toString().contains("37.5") && consumed("check"));
        // A "ch" notification follows. Because the sent location had no address, its address lines
        // are stored as empty strings.
        await(() -> server.notifications(cid).toString().contains("\"type\":\"ch\""));
        assertTrue(server.notifications(cid).toString().contains("\"address1\":\"\",\"address2\":\"\"")); // no null lines on its card

        bind("share").primaryButton.performClick(); // share location with the circle
        Intent service;
        // Pops recorded service starts until the location-sharing one, skipping any others. It is
        // then run directly through onHandleIntent.
        do {
            service = shadowOf(context).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LocationSharingService.class.getName()));
        Robolectric.buildIntentService(LocationSharingService.class, service).get().onHandleIntent(service);
        await(() -> consumed("share"));
        // The shareLocation preference for uid in cid must now read 1.
        assertEquals(1, server.preferences(cid, uid).get("shareLocation").getAsInt());
    }

    @Test
    public void buttonsOpenTheirScreenAndADismissedCardGoesAway() throws Exception {
        card("fc", "Hi there", null);
        card("plu", "lu", "{\"listName\":\"Groceries\",\"added\":1}");
        card("gfo", "gf", "{\"placeName\":\"School\",\"placeId\":\"gone\",\"type\":\"gfo\"}");
        card("TYPE_NUDGE", "nudge", "{\"deepLinkAction\":\"addplace\",\"deepLinkActionCopy\":\"Add places\"}");
        card("ni", "invite", null);
        // A list with one item, so the to-do screen opened from the list card has something to
        // show.
        String lid = server.addList(uid, cid, "Groceries");
        server.addListItem(lid, "milk");
        open(5);
        NotificationViewHolder nudge = bind("nudge");
        assertEquals("Add places", nudge.primaryButton.getText().toString());
        nudge.primaryButton.performClick(); // its deep link, for DeepLinkLauncher
        // The nudge's deepLinkAction becomes the path of a deep-link URI, and its
        // deepLinkActionCopy labels the button.
        assertEquals("miritec://addplace", shadowOf(context).getNextStartedActivity().getDataString());
        bind("invite").primaryButton.performClick(); // add a member
        assertEquals("miritec://invite", shadowOf(context).getNextStartedActivity().getDataString());
        bind("Hi there").primaryButton.performClick(); // reply
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MessageThreadActivity.class.getName(), started.getComponent().getClassName());
        // The reply opens the message thread with bob, the card's subject, with the keyboard
        // shown.
        assertEquals(bob, started.getStringExtra("memberId"));
        assertTrue(started.getBooleanExtra("showKeyboard", false));
        await(() -> consumed("Hi there"));

        bind("lu").primaryButton.performClick(); // view the list
        started = shadowOf(context).getNextStartedActivity();
        ListView items = (ListView) Robolectric.buildActivity(ToDoListActivity.class, started).setup().get().findViewById(R.id.todo_items);
        await(() -> items.getAdapter() != null && items.getAdapter().getCount() == 1);
        assertEquals("milk", items.getAdapter().getItem(0).toString());

        NotificationViewHolder h = bind("gf");
        h.primaryButton.performClick(); // the place is gone: said so, nothing opens
        assertEquals("This place no longer exists.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedActivity());
        h.secondaryButton.performClick(); // dismiss
        // Idling the main looper carries out the posted dismissal, so 5 cards become 4. The gfo
        // card is then expected to leave the server too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, adapter.getItemCount());
        await(() -> !server.notifications(cid).toString().contains("\"gfo\""));
    }
    @Test
    public void aShownCardSaysWhen() throws Exception {
        card("fc", "Hi there", null);
        open(1);
        // Reads the time view of the single laid-out row; any non-empty text passes.
        await(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0).findViewById(R.id.nc_time)).length() > 0);
    }

    @Test
    public void aFailedActionPutsTheCardBackAndSaysWhy() throws Exception {
        card("r", "check", null);
        open(1);
        NotificationViewHolder h = bind("check");
        h.primaryButton.performClick(); // check in, but no location is known
        // Without a known location the action fails, and the card returns to full alpha.
        await(() -> h.card.getAlpha() == 1f);
        assertEquals(View.GONE, h.progressBar.getVisibility());
        assertEquals("Your location is not known yet.", ShadowToast.getTextOfLatestToast());
        // A fresh bind shows the dismiss layer visible again, and the card stays unconsumed on the
        // server.
        assertEquals(View.VISIBLE, bind("check").dismissLayer.getVisibility());
        assertTrue(!consumed("check"));
    }

    /** Four message cards in the open centre; returns their messages in the order listed. */
    private String[] openFourCards() throws Exception {
        // Four cards of type m with messages a to d. The order the adapter lists them in is read
        // back, not assumed.
        for (String m : new String[] {"a", "b", "c", "d"}) {
            card("m", m, null);
        }
        open(4);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = adapter.getNotification(i).extras.message;
        }
        return shown;
    }

    @Test
    public void cardsDismissedInAnyOrderLeaveTheRightOnesListed() throws Exception {
        String[] shown = openFourCards();
        // Dismisses index 2 and then index 0, idling after each. From [s0,s1,s2,s3], removing s2
        // leaves [s0,s1,s3], and removing s0 then leaves [s1,s3].
        adapter.dismissDelayed(2);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.dismissDelayed(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
        assertEquals(shown[1], adapter.getNotification(0).extras.message);
        assertEquals(shown[3], adapter.getNotification(1).extras.message);
    }

    @Test
    public void twoDismissesPostedTogetherRemoveTheirOwnCards() throws Exception {
        String[] shown = openFourCards();
        // Both dismissals are posted before the looper runs. Had index 2 been applied after s0 was
        // removed, it would have hit s2 and left [s1,s3] only by chance of a different card.
        // Because each dismissal removes the card at its index when posted, the result is [s1,s3].
        adapter.dismissDelayed(0);
        adapter.dismissDelayed(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown[1], adapter.getNotification(0).extras.message);
        assertEquals(shown[3], adapter.getNotification(1).extras.message);
    }
}
