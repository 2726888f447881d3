/*
 * Drives the reminders feature end to end under Robolectric, against the in-process server and
 * signed-in user inherited from ServerCase. Activities are chained by hand: next starts the
 * activity that another one launched, and returnTo hands its result back. runServices runs the
 * services the app started, and waitFor keeps pumping the main looper and those services until a
 * condition holds. Each test first gets a circle holding the signed-in user and Bob from
 * loadCircle. It then checks both the local reminder table, read through column, and the server's
 * copy, read through server.reminders. Reminders reach the table in one of two ways:
 * serverReminder syncs one down from the server, and insert writes a row directly.
 */
package com.miritec.android.reminders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.services.UserService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class RemindersTest extends ServerCase {
    /**
     * Server id of the second circle member, added in loadCircle and expected among the reminded
     * users in several tests.
     */
    private String bob;
    /**
     * Keyed by service class name; a controller is built on the first start of that class and
     * reused for later intents, so within one test a service keeps its state across starts.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Before
    public void loadCircle() throws Exception {
        SyncService.syncAdapter = null; // the previous test's adapter holds its Application
        bob = server.addUser("Bob", "Lee", "bob@x.example", "secret");
        server.addMember(cid, bob, false);
        // The circle is read back from the server after Bob joins, so the locally stored circle
        // lists both members for the member screens and sync.
        CircleManager.getInstance(context).addCircle(Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json));
    }

    /** Starts the activity that the given one started, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeking first lets the assertion report a wrong activity without consuming the intent;
        // getNextStartedActivity then removes it, so the following call sees the next start.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the returned activity is
        // ready for clicks.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void returnTo(Activity to, Activity finished) {
        // A result is only handed over once the activity has called finish, so a save that the
        // screen refused fails here instead of passing silently.
        assertTrue(finished.isFinishing());
        // The finished activity's launch intent is passed so the result is matched to the request
        // that started it, along with the code and data it set.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the services the app started, as the system would (one instance each). */
    private void runServices() throws Exception {
        // Each pass takes the next queued service start; the loop ends only when the queue is
        // empty, including starts queued by the services it just ran.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // Only the first start of a class builds and creates the service, loading the
                // class by the component's name.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            }
            // Delivers this intent to onStartCommand with flags 0 and start id 1, as for a fresh
            // start.
            services.get(name).withIntent(i).startCommand(0, 1);
        }
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any work, so one that already holds returns at once;
        // otherwise each round works and then sleeps 20 ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            // The deadline is checked before each round, so a condition that never holds fails
            // with "timed out" after about 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs posted callbacks such as results of background loads; running services
            // next lets sync or location work that those callbacks started go ahead.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
    }

    /**
     * Reads one column of the first reminder row matching the where clause, where null matches
     * every row; returns null when no row matches, which the tests use to check that a row is
     * absent.
     */
    private String column(String column, String where) {
        try (Cursor c = context.getContentResolver().query(ReminderContract.CONTENT_URI, new String[] {column}, where, null, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }


    /** A reminder made on the server (as another device would), then synced here; its local id. */
    private long serverReminder(String title, Object... more) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        // The reminded users are sent as a JSON array string naming both members, which the edit
        // test later checks still has two entries.
        params.put("usersToRemind", "[\"" + uid + "\",\"" + bob + "\"]");
        // more holds alternating name and value pairs, so an odd length fails on the last index.
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        // The server's id of the new reminder is kept to find its synced local row by serverId.
        String rid = ApiClient.post(context, "https://api.example/v3/circles/" + cid + "/reminders", params).json.getString("id");
        SyncService.requestSync(context, null);
        // A sync with no extras is requested, and the test waits until a local row with that
        // serverId appears.
        waitFor(() -> column("_id", "serverId='" + rid + "'") != null);
        return Long.parseLong(column("_id", "serverId='" + rid + "'"));
    }

    /**
     * Opens the edit screen for a local reminder id from a plain host activity. It waits until the
     * screen has loaded that id and shows a non-empty title before returning.
     */
    private EditReminderActivity edit(long id) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        EditReminderActivity.startForResult(host, 2, id);
        EditReminderActivity edit = next(host, EditReminderActivity.class);
        waitFor(() -> edit.reminderId == id && edit.titleEdit.getText().length() > 0);
        return edit;
    }

    /**
     * The first reminder of the default circle on the server, as JSON; the tests that call this
     * have only one reminder there.
     */
    private JsonObject onServer() {
        return server.reminders(cid).get(0).getAsJsonObject();
    }

    @Test
    public void createsTimedRepeatingReminderForChosenMembers() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        CreateReminderActivity.startForResult(host, 1);
        CreateReminderActivity create = next(host, CreateReminderActivity.class);
        create.titleEdit.setText("Take out the trash");

        create.findViewById(R.id.time_row).performClick();
        DateTimePickerActivity picker = next(create, DateTimePickerActivity.class);
        picker.findViewById(R.id.start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 with 15 is 15 January 2040.
        date.updateDate(2040, 0, 15);
        // Pressing the positive button is what hands the chosen date to the picker's listener;
        // updateDate alone only moves the dialog.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        picker.findViewById(R.id.start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        picker.findViewById(R.id.repeat).performClick();
        // Item 2 of the repeat list is chosen; the server is expected to store repeatOption 2
        // below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(picker).clickMenuItem(R.id.action_save);
        returnTo(create, picker);

        create.findViewById(R.id.members_row).performClick();
        RemindMembersActivity members = next(create, RemindMembersActivity.class);
        ListView list = (ListView) members.findViewById(R.id.members_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row whose member id is the signed-in user is clicked, leaving Bob as the only
            // reminded user, as asserted below.
            if (uid.equals(((MemberSelectionAdapter) list.getAdapter()).getItem(i).getId())) {
                list.getAdapter().getView(i, null, list).performClick(); // Ann is not reminded
            }
        }
        shadowOf(members).clickMenuItem(R.id.menu_client_details_edit);
        returnTo(create, members);

        shadowOf(create).clickMenuItem(R.id.action_save);
        assertTrue(create.isFinishing());
        // Waits for both the upload and the local row becoming clean, which is when its serverId
        // is filled in.
        waitFor(() -> server.reminders(cid).size() == 1 && column("serverId", "dirty=0") != null);
        JsonObject saved = server.reminders(cid).get(0).getAsJsonObject();
        Calendar start = Calendar.getInstance();
        // Seconds are set to 0, but milliseconds keep the current value; the division by 1000
        // below drops them, matching the server's seconds, e.g. 2240...999 ms becomes 2240... s.
        start.set(2040, 0, 15, 9, 30, 0);
        assertEquals("Take out the trash", saved.get("title").getAsString());
        assertEquals(2, saved.get("repeatOption").getAsInt());
        // usersToRemind is compared as JSON array text, so order and quoting must match exactly.
        assertEquals("[\"" + bob + "\"]", saved.get("usersToRemind").toString());
        assertEquals(start.getTimeInMillis() / 1000, saved.get("startDateTime").getAsLong());
        assertEquals(saved.get("id").getAsString(), column("serverId", "title='Take out the trash'"));
    }

    @Test
    public void createsPlaceReminderPickedOnTheMap() throws Exception {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.0);
        here.setLongitude(-122.0);
        // A last known GPS fix at 37, -122 is registered before the picker opens, so there is a
        // device position for it to start from.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity host = Robolectric.setupActivity(Activity.class);
        CreateReminderActivity.startForResult(host, 1);
        CreateReminderActivity create = next(host, CreateReminderActivity.class);
        create.titleEdit.setText("Buy milk");

        create.findViewById(R.id.location_row).performClick();
        LocationPickerActivity picker = next(create, LocationPickerActivity.class);
        waitFor(() -> picker.hasInitialName); // the map centres on the device, the place is named
        // With no place name known, the name field shows the coordinates with five decimals.
        assertEquals("37.00000, -122.00000", picker.nameEditText.getText().toString());
        picker.findViewById(R.id.custom_location).performClick(); // on leaving
        picker.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.5, -122.25))); // the user drags the map
        // Waits until the camera move reaches the picker's place; comparing exactly works because
        // 37.5 is passed through unchanged.
        waitFor(() -> picker.place.getLatitude() == 37.5);
        picker.nameEditText.setText("Grocery store");
        shadowOf(picker).clickMenuItem(R.id.menu_client_details_edit);
        returnTo(create, picker);

        shadowOf(create).clickMenuItem(R.id.action_save);
        waitFor(() -> server.reminders(cid).size() == 1 && column("serverId", "dirty=0") != null);
        // A place reminder has no start time, so the server holds JSON null.
        assertTrue(onServer().get("startDateTime").isJsonNull());
        // The radius is never set in this test, so 500 is what the picker supplies; the alert is
        // "leaving" because custom_location was clicked.
        assertEquals("{\"name\":\"Grocery store\",\"latitude\":37.5,\"longitude\":-122.25,\"radius\":500,\"alert\":\"leaving\"}",
                onServer().get("locationData").toString());
        // No member was deselected here, so both are reminded.
        assertEquals("[\"" + uid + "\",\"" + bob + "\"]", onServer().get("usersToRemind").toString());
    }

    @Test
    public void reminderWithoutNameOrTimeAndPlaceIsRefused() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        CreateReminderActivity.startForResult(host, 1);
        CreateReminderActivity create = next(host, CreateReminderActivity.class);
        assertFalse(create.canSave);
        create.titleEdit.setText("   ");
        assertTrue(create.canSave);
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertEquals(create.getString(R.string.reminder_invalid_title_toast), ShadowToast.getTextOfLatestToast());
        create.titleEdit.setText("Milk");
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertEquals(create.getString(R.string.reminder_error_no_time_or_loc_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // The pause gives any background save a chance to run before checking that the table is
        // still empty.
        Thread.sleep(200);
        assertNull(column("_id", null));
    }

    @Test
    public void opensEditsMarksDoneReactivatesAndDeletesReminder() throws Exception {
        // Start time one day (86400 s) from now, in seconds.
        long id = serverReminder("Water plants", "startDateTime", System.currentTimeMillis() / 1000 + 86400);
        EditReminderActivity edit = edit(id);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.mark_done).getVisibility());
        edit.titleEdit.setText("Water the plants");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        // dirty=1 marks local changes not yet sent, so no such row means the sync finished.
        waitFor(() -> onServer().get("title").getAsString().equals("Water the plants") && column("_id", "dirty=1") == null);
        // Editing only the title must keep both reminded users on the server.
        assertEquals(2, onServer().getAsJsonArray("usersToRemind").size());

        edit(id).findViewById(R.id.mark_done).performClick();
        waitFor(() -> onServer().get("done").getAsBoolean() && column("_id", "dirty=1") == null);
        // Marking done records the signed-in user as the one who completed it.
        assertEquals(uid, column("lastCompletedBy", null));

        edit = edit(id); // done and not repeating: a new time makes it active again
        assertEquals(View.GONE, edit.findViewById(R.id.mark_done).getVisibility());
        edit.findViewById(R.id.time_row).performClick();
        DateTimePickerActivity picker = next(edit, DateTimePickerActivity.class);
        // Saving the picker without changing anything still hands a time back to the edit screen.
        shadowOf(picker).clickMenuItem(R.id.action_save);
        returnTo(edit, picker);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // After reactivation the server has done false, and the local row is clean with no
        // completion time.
        waitFor(() -> !onServer().get("done").getAsBoolean() && column("_id", "dirty=1 OR lastCompletedDateTime IS NOT NULL") == null);

        edit(id).findViewById(R.id.clear_recurring).performClick();
        // clear_recurring removes the reminder both on the server and in the local table.
        waitFor(() -> server.reminders(cid).size() == 0 && column("_id", null) == null);
    }

    @Test
    public void notifiesWhenTheDeviceEntersTheReminderPlace() throws Exception {
        long id = serverReminder("Buy bread", "locationData", "{\"name\":\"Bakery\",\"latitude\":37.0,\"longitude\":-122.0,\"radius\":500,\"alert\":\"arriving\"}");
        String rid = column("serverId", null);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This preferences file maps the account id, as text, to a JSON array of the local ids
        // whose place the device is in.
        SharedPreferences inside = context.getSharedPreferences("com.miritec.android.reminders.ReminderLocationService", 0);
        String account = Long.toString(SyncService.getAccountId(context, uid));
        for (double latitude : new double[] {37.1, 37.001}) { // 11 km away, then 110 m away
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(-122.0);
            context.sendStickyBroadcast(new Intent(context.getPackageName() + ".location.STICKY_LOCATION").putExtra("last-best-location", fix));
            // A latitude above 37.05 is the far fix, so an empty list is expected; the near fix
            // should list this reminder's local id.
            String ids = latitude > 37.05 ? "[]" : "[\"" + id + "\"]";
            waitFor(() -> ids.equals(inside.getString(account, null)));
            // The notification list must be empty after the far fix and non-empty after the near
            // one.
            assertEquals(latitude > 37.05, shadowOf(notifications).getAllNotifications().isEmpty());
        }
        // Looked up by the package name as tag and 1050 plus the hash of the server id as id.
        Notification shown = shadowOf(notifications).getNotification("com.miritec.android.reminders", 1050 + rid.hashCode());
        assertEquals("Reminder: Buy bread", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent holds several intents; the second opens this reminder by its server
        // id and carries the location-open extra.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(rid, opens[1].getStringExtra("reminder_server_id"));
        assertTrue(opens[1].hasExtra("push_reminder_location_open"));
    }

    @Test
    public void syncServiceSyncsRemindersWithTheServer() throws Exception {
        long id = serverReminder("Call grandma");
        String rid = column("serverId", null);
        Map<String, Object> title = new HashMap<>();
        title.put("title", "Call grandpa");
        ApiClient.put(context, "https://api.example/v3/circles/" + cid + "/reminders/" + rid, title);
        ContentValues local = new ContentValues();
        local.put("title", "Feed the cat");
        local.put("accountId", SyncService.getAccountId(context, uid));
        local.put("circleId", cid);
        local.put("usersToRemind", "[]");
        local.put("dirty", 1);
        // The row has no serverId and is marked dirty, so the next sync must upload it.
        context.getContentResolver().insert(ReminderContract.CONTENT_URI, local);
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRA_NOTIFY_REMINDERS_SYNC_COMPLETE", true);
        List<Intent> done = new ArrayList<>();
        // Each sync requested with the notify extra should add one broadcast, so counts 1 and 2
        // mark the end of the first and second sync.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter(context.getPackageName() + ".CustomIntent.ACTION_SYNC_REMINDERS_DONE"));
        SyncService.requestSync(context, extras);
        waitFor(() -> done.size() == 1);
        assertEquals("Call grandpa", column("title", "_id=" + id));
        assertEquals(2, server.reminders(cid).size());
        // The uploaded row is the second reminder on the server, after the original, and its local
        // row must hold that id.
        assertEquals(server.reminders(cid).get(1).getAsJsonObject().get("id").getAsString(), column("serverId", "title='Feed the cat'"));

        ApiClient.delete(context, "https://api.example/v3/circles/" + cid + "/reminders/" + rid);
        SyncService.requestSync(context, extras);
        waitFor(() -> done.size() == 2);
        assertNull(column("_id", "_id=" + id));
    }

    @Test
    public void introPagesAndEnds() {
        Activity host = Robolectric.setupActivity(Activity.class);
        ReminderIntroActivity.startIntro(host);
        ReminderIntroActivity intro = next(host, ReminderIntroActivity.class);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertFalse(intro.isFinishing());
        pager.setCurrentItem(3);
        assertTrue(intro.isFinishing());
    }

    /**
     * Inserts a local row directly, skipping the server; extra name and value pairs are stored
     * through String.valueOf, so 1 is stored as "1". Returns the new local id parsed from the
     * inserted URI.
     */
    private long insert(String title, Object... more) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("accountId", SyncService.getAccountId(context, uid));
        row.put("circleId", cid);
        row.put("usersToRemind", "[]");
        for (int i = 0; i < more.length; i += 2) {
            row.put((String) more[i], String.valueOf(more[i + 1]));
        }
        return ContentUris.parseId(context.getContentResolver().insert(ReminderContract.CONTENT_URI, row));
    }

    @Test
    public void unsyncedLeavingReminderNotifiesOnExitAndOpensByItsLocalId() throws Exception {
        long id = insert("Pick up the kids", "locationData", "{\"name\":\"School\",\"latitude\":37.0,\"longitude\":-122.0,\"radius\":500,\"alert\":\"leaving\"}");
        long other = insert("Post the letter", "locationData", "{\"name\":\"School\",\"latitude\":37.0,\"longitude\":-122.0,\"radius\":500,\"alert\":\"leaving\"}");
        // The location check is requested by hand before any fix is broadcast.
        ReminderLocationService.requestLocationCheck(context);
        SharedPreferences inside = context.getSharedPreferences("com.miritec.android.reminders.ReminderLocationService", 0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (double latitude : new double[] {37.001, 37.1}) { // inside, then away
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(-122.0);
            context.sendStickyBroadcast(new Intent(context.getPackageName() + ".location.STICKY_LOCATION").putExtra("last-best-location", fix));
            waitFor(() -> {
                String ids = inside.getString(Long.toString(SyncService.getAccountId(context, uid)), "");
                return latitude > 37.05 ? ids.equals("[]") : ids.contains("\"" + id + "\"") && ids.contains("\"" + other + "\"");
            });
            // For leaving alerts the inside fix must raise nothing, and the far fix must raise
            // notifications.
            assertEquals(latitude < 37.05, shadowOf(notifications).getAllNotifications().isEmpty());
        }
        for (long each : new long[] {other, id}) { // both notifications still open their own reminder
            // With no serverId, the notification id is 1050 plus the hash of the local id as text.
            PendingIntent opens = shadowOf(notifications).getNotification("com.miritec.android.reminders", 1050 + Long.toString(each).hashCode()).contentIntent;
            // Each pending intent stays live and carries its own local id, so posting the second
            // notification did not replace the first.
            assertFalse(shadowOf(opens).isCanceled());
            assertEquals(each, shadowOf(opens).getSavedIntents()[1].getLongExtra("reminder_id", 0));
        }
        Notification shown = shadowOf(notifications).getNotification("com.miritec.android.reminders", 1050 + Long.toString(id).hashCode());
        Intent open = shadowOf(shown.contentIntent).getSavedIntents()[1];
        // The opening intent has no server id, so the edit screen built from it must load the
        // reminder by local id.
        assertNull(open.getStringExtra("reminder_server_id"));
        EditReminderActivity edit = Robolectric.buildActivity(EditReminderActivity.class, open).setup().get();
        waitFor(() -> edit.titleEdit.getText().toString().equals("Pick up the kids"));
        assertFalse(edit.isFinishing());

        UserService.logout(context); // the reminders stop listening to locations
        // Waits until no LocationReceiver is registered with the context any more.
        waitFor(() -> shadowOf(context).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof LocationReceiver));
        ReminderLocationService restarted = Robolectric.buildService(ReminderLocationService.class).create().get();
        restarted.handleIntent(new Intent("ACTION_CHECK_FOR_LOCATION_BASED_REMINDERS")); // a sticky restart while signed out
    }

    @Test
    public void changeOfReminderDeletedOnServerIsDroppedAndUnsentDeleteSendsNothing() throws Exception {
        long id = serverReminder("Pay rent");
        ApiClient.delete(context, "https://api.example/v3/circles/" + cid + "/reminders/" + column("serverId", null));
        ContentValues change = new ContentValues();
        change.put("title", "Pay the rent");
        change.put("dirty", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(ReminderContract.CONTENT_URI, id), change, null, null);
        // Deleted and dirty with no serverId, so the server has never seen it.
        insert("Draft", "deleted", 1, "dirty", 1);
        int requests = server.requests().size();
        SyncService.requestSync(context, null);
        waitFor(() -> column("_id", null) == null);
        assertTrue(server.requests().subList(requests, server.requests().size()).stream().noneMatch(r -> r.startsWith("DELETE") || r.startsWith("POST")));
        assertEquals(0, server.reminders(cid).size());
    }

    @Test
    public void screensWithoutTheirDataEndWithAnError() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        RemindMembersActivity.start(host, 3, new ArrayList<>(), null);
        RemindMembersActivity members = next(host, RemindMembersActivity.class);
        assertTrue(members.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(members).getResultCode());
        EditReminderActivity.startForResult(host, 2, 99);
        EditReminderActivity edit = next(host, EditReminderActivity.class);
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.internal_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderOfAnotherCircleKeepsItsUsersWhenEdited() throws Exception {
        String work = server.addCircle("Work", uid);
        String carl = server.addUser("Carl", "Poe", "carl@x.example", "secret");
        server.addMember(work, carl, false);
        CircleManager.getInstance(context).addCircle(Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + work).json));
        // The first circle is made active again, so the edited reminder belongs to a circle that
        // is not active.
        CircleManager.getInstance(context).switchToCircle(cid);
        Map<String, Object> params = new HashMap<>();
        params.put("title", "Send report");
        params.put("usersToRemind", "[\"" + carl + "\"]");
        params.put("startDateTime", System.currentTimeMillis() / 1000 + 3600);
        ApiClient.post(context, "https://api.example/v3/circles/" + work + "/reminders", params);
        SyncService.requestSync(context, null);
        // The synced Work reminder is the only local row, so column with no where clause finds it.
        waitFor(() -> column("_id", null) != null);
        EditReminderActivity edit = edit(Long.parseLong(column("_id", null)));
        edit.titleEdit.setText("Send the report");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(() -> column("_id", "title='Send the report' AND dirty=0") != null);
        assertEquals("[\"" + carl + "\"]", server.reminders(work).get(0).getAsJsonObject().get("usersToRemind").toString());
    }
}
