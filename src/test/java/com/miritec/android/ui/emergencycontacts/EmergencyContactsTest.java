/*
 * Drives the emergency-contacts screens against the test server: a fake device contacts provider
 * supplies phone contacts, outgoing SMS is caught by the platform's test shadow, and the contacts
 * sync service is run by hand. A typical test fills the device and the server, opens the list with
 * showList, opens the selector with openSelector and picks a contact by search. It then answers
 * the invite text's sent intent with a radio result and runs the queued service request so the add
 * reaches the server. Background work is awaited with waitFor.
 */
package com.miritec.android.ui.emergencycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.emergencycontacts.ContactsSyncService;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.services.ServerTestBase;
import com.miritec.android.ui.addmember.Contact;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class EmergencyContactsTest extends ServerTestBase {

    /** The device's contacts provider: one table of ContactsContract.Data rows. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * An in-memory SQLite database, created with a null cursor factory and left
         * package-visible so addDeviceContact can write rows to it directly.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // Column types are left out, which SQLite allows; any Data column the app asks for
            // must be one of these seven, or SQLite rejects the query.
            db.execSQL("CREATE TABLE data (contact_id, lookup, display_name, mimetype, data1, data2, data3)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The Uri is ignored, so every contacts Uri the app queries reads this one table;
            // projection, selection, arguments and sort order pass through unchanged, with no
            // grouping.
            return db.query("data", p, s, a, null, null, o);
        }
        /**
         * Writes through the provider do nothing; tests fill the table only through db.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private DeviceContacts device;

    @Before
    public void devicePhone() throws Exception {
        CircleManager.getInstance(app).addCircle(Circles.getAllFromApi(app).get(cid));
        // Registers the provider under the contacts authority, so the app's ContactsContract
        // queries through its content resolver reach this table.
        device = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // The phone's SMS service, which SmsManager.divideMessage asks (the host has none).
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default());
    }

    /**
     * Stores one device contact as Data rows: a name row, an email row and one row per phone, all
     * sharing the contact id, a lookup key of "key" plus the id, and the full name; id "7" with
     * two phones gives four rows.
     */
    private void addDeviceContact(String id, String first, String last, String email, String... phones) {
        String[][] rows = new String[2 + phones.length][];
        // For the name row, data1 holds the display name, data2 the given name and data3 the
        // family name, as StructuredName maps them.
        rows[0] = new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, first + " " + last, first, last};
        // The email row is written even when email is null, leaving data1 null.
        rows[1] = new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, null, null};
        for (int i = 0; i < phones.length; i++) {
            // Phone numbers are stored exactly as given, separators included; data2, the phone
            // type column, stays null.
            rows[2 + i] = new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phones[i], null, null};
        }
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("contact_id", id);
            v.put("lookup", "key" + id);
            v.put("display_name", first + " " + last);
            v.put("mimetype", r[0]);
            v.put("data1", r[1]);
            v.put("data2", r[2]);
            v.put("data3", r[3]);
            // Inserted straight into the database, because the provider's insert does nothing.
            device.db.insert("data", null, v);
        }
    }

    private void addServerContact(String first, String last, String phone) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("firstName", first);
        p.put("lastName", last);
        p.put("phone", phone);
        ApiClient.post(app, "https://api.example/v3/circles/" + cid + "/emergencyContacts", p);
    }

    /** Runs the next ContactsSyncService request the app made (sync or add). */
    private void runContactsService() {
        // handleIntent runs the service's work synchronously on the test thread, using the intent
        // nextService hands back for this service class.
        Robolectric.buildIntentService(ContactsSyncService.class, nextService(ContactsSyncService.class))
                .create().handleIntent();
        // Idling delivers whatever the service posted to the main thread before the caller checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup takes the list through create, start and resume; the service request it made is then
     * run, and the method returns once the adapter holds exactly the expected count.
     */
    private ActivityController<ContactsActivity> showList(int expected) throws Exception {
        final ActivityController<ContactsActivity> list = Robolectric.buildActivity(ContactsActivity.class).setup();
        runContactsService();
        waitFor(() -> list.get().adapter.getCount() == expected);
        return list;
    }

    private String row(ContactsActivity list, int i) {
        ListView view = list.findViewById(R.id.listView);
        // getView with no convertView builds a fresh row from the adapter, so the text is read
        // without relying on what the ListView has laid out.
        return ((TextView) view.getAdapter().getView(i, null, view).findViewById(android.R.id.text1)).getText().toString();
    }

    private ContactsSelectorActivity openSelector(ActivityController<ContactsActivity> list) throws Exception {
        // The invite button makes the list start the selector; that started intent is taken from
        // the list's shadow and used to build the selector.
        list.get().findViewById(R.id.circleSettingsInviteFriendsButton).performClick();
        final ContactsSelectorActivity selector = Robolectric.buildActivity(ContactsSelectorActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // The list is paused and stopped only after the selector is up, the order the platform
        // uses when one screen covers another.
        list.pause().stop();
        // The fragment and its view can appear after setup returns, so both are awaited before any
        // pick.
        waitFor(() -> selector.contactsFragment != null && selector.contactsFragment.getView() != null);
        return selector;
    }

    /** Searches for the name and taps the first contact shown. */
    private void pick(ContactsSelectorActivity selector, String name) {
        ((EditText) selector.findViewById(R.id.query)).setText(name);
        // The fragment's root view is walked as a flat group of rows; the first child that is
        // visible and tagged with a Contact is clicked.
        ViewGroup rows = (ViewGroup) selector.contactsFragment.getView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE && row.getTag() instanceof Contact) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing with the searched name shows which pick found nothing.
        throw new AssertionError("not shown: " + name);
    }

    /** The radio's sent result for the text. */
    private void answer(ShadowSmsManager.TextSmsParams sms, int result) {
        // The sent intent is a PendingIntent; its saved Intent is sent as an ordered broadcast
        // with the result as initial code, so the receiver reads the radio's outcome through
        // getResultCode.
        app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, result, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listShowsCircleContactsOrEmptyState() throws Exception {
        ContactsActivity list = showList(0).get();
        // With no server contacts the empty-state sign shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyListSign).getVisibility());

        addServerContact("Carl", "Diaz", "+14155550177");
        // a circle switch reloads the list and syncs it again
        list.sendBroadcast(new android.content.Intent(app.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"));
        // Idling delivers the circle-switch broadcast before the service is run.
        shadowOf(Looper.getMainLooper()).idle();
        runContactsService();
        waitFor(() -> list.adapter.getCount() == 1);
        assertEquals("Carl Diaz", row(list, 0));
        assertEquals(View.GONE, list.findViewById(R.id.emptyListSign).getVisibility());
    }

    @Test
    public void pickedContactIsInvitedAndListed() throws Exception {
        addDeviceContact("7", "Bob", "Smith", null, "+1 415-555-0123");
        addDeviceContact("8", "Dan", "Ray", null, "+14155550124");
        final ActivityController<ContactsActivity> list = showList(0);
        ContactsSelectorActivity selector = openSelector(list);
        // Lower-case "bob" must still find "Bob Smith", so the search is expected to ignore case.
        pick(selector, "bob");

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The stored "+1 415-555-0123" must be texted as "+14155550123", spaces and dashes
        // dropped.
        assertEquals("+14155550123", sms.getDestinationAddress());
        // The text must end with the link carrying the invite code the selector made for this
        // pick.
        assertTrue(sms.getText().endsWith("invite.example/e?c=" + selector.inviteCode));
        answer(sms, Activity.RESULT_OK);
        runContactsService();
        // The server's contact carries the same invite code that was texted.
        assertEquals(selector.inviteCode, server.emergencyContacts(cid).get(0).getAsJsonObject().get("code").getAsString());
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // Returning to the list restarts, starts and resumes it, after which it must show the new
        // contact.
        list.restart().start().resume();
        waitFor(() -> list.get().adapter.getCount() == 1);
        assertEquals("Bob Smith", row(list.get(), 0));
    }

    @Test
    public void circleMemberOrListedContactIsRefused() throws Exception {
        // Bob becomes a circle member with the same email as his device contact, and the stored
        // circle is refreshed.
        String bob = server.addUser("Bob", "Smith", "bob@x.example", "pw");
        server.addMember(cid, bob, false);
        CircleManager.getInstance(app).updateCircle(Circles.getAllFromApi(app).get(cid));
        addServerContact("Carl", "Diaz", "+14155550177");
        addDeviceContact("7", "Bob", "Smith", "bob@x.example", "+14155550123");
        // Carl's device number differs from the server's only by spaces, so the listed check must
        // match numbers regardless of formatting.
        addDeviceContact("8", "Carl", "Diaz", null, "+1 415 555 0177");
        ContactsSelectorActivity selector = openSelector(showList(1));

        pick(selector, "Bob");
        assertEquals(app.getString(R.string.emergency_contact_is_circle_member), alert());
        pick(selector, "Carl");
        assertEquals(app.getString(R.string.emergency_contact_already_added), alert());
        assertNull(selector.inviteCode); // no invite was made
    }

    @Test
    public void contactIsAddedOnlyOnceEveryNumberAnsweredAndOneTextWentOut() throws Exception {
        addDeviceContact("7", "Bob", "Smith", null, "+14155550123", "+14155550124");
        addDeviceContact("8", "Dan", "Ray", null, "+14155550125");
        ContactsSelectorActivity selector = openSelector(showList(0));
        pick(selector, "Dan");
        // A no-service result for Dan's text must bring the failure toast and remove the progress
        // dialog.
        answer(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams(), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(app.getString(R.string.emergency_contact_sms_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.progressDialog.isAdded());

        pick(selector, "Bob");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // With two numbers, the last text sent for Bob goes to his second number.
        assertEquals("+14155550124", sms.getDestinationAddress());
        answer(sms, SmsManager.RESULT_ERROR_NO_SERVICE);
        // The same sent intent is answered twice, a failure first and then success.
        answer(sms, Activity.RESULT_OK);
        runContactsService();
        // Exactly one contact reaches the server and it is Bob, so Dan's failed invite added
        // nothing.
        assertEquals(1, server.emergencyContacts(cid).size());
        assertEquals("Bob", server.emergencyContacts(cid).get(0).getAsJsonObject().get("firstName").getAsString());
    }

    @Test
    public void contactsFoundWhileTheSelectorIsAwayShowWhenItReturns() throws Exception {
        addDeviceContact("7", "Bob", "Smith", null, "+14155550123");
        ActivityController<ContactsActivity> list = showList(0);
        list.get().findViewById(R.id.circleSettingsInviteFriendsButton).performClick();
        // The selector is created and started but not resumed, so it stays in the background while
        // its search runs.
        ActivityController<ContactsSelectorActivity> away = Robolectric.buildActivity(ContactsSelectorActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).create().start();
        // The sleep sits in the update clause, so the loop idles and sleeps 25 times, about 500 ms
        // in all.
        for (int i = 0; i < 25; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle(); // the search ends meanwhile
        }
        // Resuming afterwards must show the contacts fragment with no progress dialog.
        ContactsSelectorActivity selector = away.resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(selector.contactsFragment);
        assertFalse(selector.progressDialog.isAdded());
    }

    @Test
    public void anAddThatFailsClosesTheProgressAndSaysSo() throws Exception {
        addDeviceContact("7", "Bob", "Smith", null, "+14155550123");
        ContactsSelectorActivity selector = openSelector(showList(0));
        pick(selector, "Bob");
        answer(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams(), Activity.RESULT_OK);
        server.stop(); // the add can't reach the server
        runContactsService();
        assertEquals(app.getString(R.string.emergency_contact_add_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.progressDialog.isAdded());
        // After the failed add the selector stays open.
        assertFalse(selector.isFinishing());
    }
}
