/*
 * Robolectric tests of the onboarding screens against a test server: emergency contacts, kids,
 * email invites, circle creation, family picking, places and the onboarding progress dialog.
 * Before each test, device installs the fake address book, sets up the SMS plumbing and
 * permission, and creates a host activity whose tagged fragment starts the screens under test.
 * Robolectric records a start request without launching anything, so the helpers take the next
 * started activity or service from the shadows and build it by hand. Replies from the radio are
 * simulated as ordered broadcasts, and asynchronous steps are awaited with waitFor.
 */
package com.miritec.android.ui.onboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.emergencycontacts.ContactsSyncService;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.places.AddressPicker;
import com.miritec.android.services.SmsSenderService;
import com.miritec.android.services.UserService;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.Screens;
import com.miritec.android.ui.ScreensCase;
import com.miritec.android.ui.account.ContactSearchTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OnboardingTest extends ScreensCase {
    /**
     * The fake address book; tests add contacts to it and keep the returned lookup keys to tap or
     * check them later.
     */
    private DeviceContacts contacts;
    /**
     * A bare activity whose fragment, tagged "h", serves as the launching fragment for the
     * screens' start methods.
     */
    private FragmentActivity host;

    @Before
    public void device() throws Exception {
        contacts = DeviceContacts.install();
        // The phone's SMS service, which SmsManager.divideMessage asks (the host has none).
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default());
        // Clears any text recorded by an earlier test, so a stale text can't satisfy deviceSms or
        // the destination checks.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The permission and the telephony feature make the device able to text, so the code takes
        // its SMS path.
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so from() can find it right after this method.
        host.getSupportFragmentManager().beginTransaction().add(new Fragment(), "h").commitNow();
    }

    /**
     * Loads only circle cid from the API and makes it the active circle.
     */
    private void loadCircle() throws Exception {
        CircleManager.getInstance(context).addCircle(Circles.getAllFromApi(context).get(cid));
        CircleManager.getInstance(context).switchToCircle(cid);
    }

    private Fragment from() {
        return host.getSupportFragmentManager().findFragmentByTag("h");
    }

    /** The screen the last start method asked for, set up. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A new user signs in with no circle, creates one and is on the map with the onboarding progress. */
    private OnboardingProgressDialog newUserOnTheMap() throws Exception {
        server.addUser("Bob", "Ray", "bob@x.example", "pw");
        UserService.signIn(context, "bob@x.example", "pw");
        Activity add = Screens.launch(Screens.launcher());
        ((EditText) add.findViewById(R.id.add_circle_name)).setText("Rays");
        add.findViewById(R.id.add_circle_create).performClick();
        waitFor(add::isFinishing);
        FragmentActivity map = (FragmentActivity) Screens.launch(shadowOf(context).getNextStartedActivity());
        return (OnboardingProgressDialog) map.getSupportFragmentManager().findFragmentByTag("OnboardingProgressDialog");
    }

    /** Taps a step of the progress; the screen it asked for. */
    private static Intent tap(OnboardingProgressDialog progress, int step) {
        ListView steps = ((AlertDialog) progress.getDialog()).getListView();
        // A fresh row view is built for the click, and its position and id are both the step
        // index.
        steps.performItemClick(steps.getAdapter().getView(step, null, steps), step, step);
        return shadowOf(progress.getActivity()).peekNextStartedActivity();
    }

    /**
     * A step counts as done when its list row is checked.
     */
    private static boolean done(OnboardingProgressDialog progress, int step) {
        return ((AlertDialog) progress.getDialog()).getListView().isItemChecked(step);
    }

    /** Taps the row of the contact with this name in a contact list. */
    private static void tap(Fragment list, String name) {
        View view = list.getView();
        // The contact list's root may be a ScrollView, in which case the rows sit in its single
        // child. The first row whose contact_name matches is clicked; if none matches, the test
        // fails.
        ViewGroup rows = (ViewGroup) (view instanceof ScrollView ? ((ScrollView) view).getChildAt(0) : view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.contact_name);
            if (text != null && text.getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        fail("no row " + name);
    }

    /** Runs the next start of this service that the code asked for. */
    private void run(Class<? extends Service> service) {
        // Pops started services in order, discarding any of another class, and runs the first
        // match with flags 0 and start id 1. If the queue runs out without a match, the test
        // fails.
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                Robolectric.buildService(service, i).create().startCommand(0, 1);
                return;
            }
        }
        fail("not started: " + service);
    }

    /** Runs the SMS sender the invites asked for; the text it sent. */
    private TextSmsParams deviceSms() throws Exception {
        run(SmsSenderService.class);
        // Waits until the shadow SmsManager has recorded a text, since it is sent after the
        // service starts.
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private OnboardingAddEmergencyContactsActivity emergencyScreen() throws Exception {
        loadCircle();
        OnboardingAddEmergencyContactsActivity.startForResult(from(), 3, 0, "metric");
        OnboardingAddEmergencyContactsActivity screen = started(host, OnboardingAddEmergencyContactsActivity.class);
        // The contacts fragment is checked for null before its view, because the screen has no
        // fragment until it is set up.
        waitFor(() -> screen.contactsFragment != null && screen.contactsFragment.getView() != null);
        return screen;
    }

    /** The radio's answer to the text sent to a contact. */
    private void textSent(String lookupKey, int radioResult) {
        // Acts as the radio's report on a text sent to the contact with this lookup key: an
        // ordered broadcast whose initial result code is radioResult. Idling the main looper
        // delivers it before the method returns.
        Intent sent = new Intent("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT").setPackage(context.getPackageName());
        context.sendOrderedBroadcast(sent.putExtra("EXTRA_LOOKUP_KEY", lookupKey), null, null, null, radioResult, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emergencyContactsGetTheTextAndAreSavedButMembersAreRefused() throws Exception {
        // Bob is already a member and is also in the address book with the same email, so picking
        // him should be refused.
        server.addMember(cid, server.addUser("Bob", "Lee", "bob@x.example", "pw"), false);
        contacts.add("Bob", "Lee", "4155550101", "bob@x.example");
        String cy = contacts.add("Cy", "Lee", "(415) 555-0102");
        OnboardingAddEmergencyContactsActivity screen = emergencyScreen();

        tap(screen.contactsFragment, "Bob Lee");
        assertEquals(context.getString(R.string.emergency_contact_add_failure_likely_dupe),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(screen.contactsFragment, "Cy Lee");
        // Only Cy is selected, because Bob was refused.
        assertEquals(1, screen.selectedContacts.size());
        screen.findViewById(R.id.add_button).performClick();

        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The stored "(415) 555-0102" is texted as "+14155550102".
        assertEquals("+14155550102", sms.getDestinationAddress());
        // Deletes everything up to and including "invite.example/e?c=", keeping only the code that
        // follows it.
        String code = sms.getText().replaceAll(".*invite.example/e\\?c=", "");
        // A successful send for Cy lets the sync service save Cy to the server, and the screen
        // then finishes with RESULT_OK.
        textSent(cy, Activity.RESULT_OK);
        run(ContactsSyncService.class);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JsonObject saved = server.emergencyContacts(cid).get(0).getAsJsonObject();
        assertEquals("Cy", saved.get("firstName").getAsString());
        // The code saved on the server is the same code that was texted.
        assertEquals(code, saved.get("code").getAsString());
    }

    @Test
    public void contactsFoundWhileTheScreenIsAwayShowWhenItReturns() throws Exception {
        contacts.add("Cy", "Lee", "4155550102");
        loadCircle();
        OnboardingAddEmergencyContactsActivity.startForResult(from(), 3, 0, "metric");
        // The screen is created and started but not resumed, so it is in the background while the
        // contact search runs.
        ActivityController<OnboardingAddEmergencyContactsActivity> away = Robolectric.buildActivity(
                OnboardingAddEmergencyContactsActivity.class, shadowOf(host).getNextStartedActivity()).create().start();
        // Twenty-five passes of idling plus a 20 ms sleep give the search time to finish while the
        // screen is away.
        for (int i = 0; i < 25; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle(); // the search ends meanwhile
        }
        // After resume, the fragment the search added is present.
        assertNotNull(away.resume().get().contactsFragment);
    }

    @Test
    public void aContactWhoseTextFailedIsNotSavedAndTheOthersAre() throws Exception {
        String dan = contacts.add("Dan", "Ito", "4155550104");
        String eve = contacts.add("Eve", "Ito", "4155550105");
        OnboardingAddEmergencyContactsActivity screen = emergencyScreen();
        tap(screen.contactsFragment, "Dan Ito");
        tap(screen.contactsFragment, "Eve Ito");
        screen.findViewById(R.id.add_button).performClick();
        // Dan's failed send shows a toast. Dan is left out, and only Eve, whose send succeeded, is
        // saved.
        textSent(dan, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(context.getString(R.string.emergency_contact_sms_failed), ShadowToast.getTextOfLatestToast());
        textSent(eve, Activity.RESULT_OK);
        run(ContactsSyncService.class);
        waitFor(screen::isFinishing);
        assertEquals(1, server.emergencyContacts(cid).size());
        assertEquals("Eve", server.emergencyContacts(cid).get(0).getAsJsonObject().get("firstName").getAsString());
    }

    @Test
    public void kidsAreAskedForThenAllPickedGetInvitesByEmailOrText() throws Exception {
        loadCircle();
        // Maps each contact's lookup key to its display name, which is the form the kids screen
        // takes.
        HashMap<String, String> picked = new HashMap<String, String>();
        picked.put(contacts.add("Dee", "Lee", "dee@x.example"), "Dee Lee");
        picked.put(contacts.add("Eve", "Lee", "4155550103"), "Eve Lee");
        OnboardingAddKidsActivity.start(from(), 1, cid, picked, true);
        OnboardingAddKidsActivity screen = started(host, OnboardingAddKidsActivity.class);
        ViewGroup rows = screen.findViewById(R.id.add_kids_list);
        // Each row is a CheckBox labelled with a name. Only Eve's is checked, so only Eve counts
        // as a child.
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox row = (CheckBox) rows.getChildAt(i);
            row.setChecked(row.getText().toString().startsWith("Eve"));
        }
        screen.findViewById(R.id.add_kids_send).performClick();
        waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        HashMap<String, String> ageGroups = new HashMap<String, String>();
        for (JsonElement invite : server.pendingInvites()) {
            JsonObject i = invite.getAsJsonObject();
            // Keys each pending invite by first name, a space and its email. Eve has only a phone,
            // so her key is "Eve " with an empty email.
            ageGroups.put(i.get("firstName").getAsString() + " " + i.get("email").getAsString(), i.get("ageGroup").getAsString());
        }
        assertEquals("adult", ageGroups.get("Dee dee@x.example"));
        assertEquals("child", ageGroups.get("Eve "));
        // Eve has no email, so her invite goes out by text to her formatted number.
        assertEquals("+14155550103", deviceSms().getDestinationAddress());
    }

    @Test
    public void emailRowsInviteByEmailAndAWrongAddressIsRefused() throws Exception {
        loadCircle();
        OnboardingAddEmailActivity.startForResult(from(), 2, cid, null, null, true);
        OnboardingAddEmailActivity screen = started(host, OnboardingAddEmailActivity.class);
        ViewGroup rows = screen.findViewById(R.id.add_email_rows);
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_email_name)).setText("Fay Lee");
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_email_address)).setText("fay@x.example");
        // The second row's address "gus" is malformed, so the send is refused, a toast names the
        // address and no invite reaches the server.
        EditText wrong = rows.getChildAt(1).findViewById(R.id.add_email_address);
        wrong.setText("gus");
        View send = screen.findViewById(R.id.add_email_send);
        send.performClick();
        assertEquals(context.getString(R.string.add_email_invalid, "gus"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.pendingInvites().size());

        // With the bad address emptied, the send goes through and Fay's row becomes an invite.
        wrong.setText("");
        send.performClick();
        waitFor(screen::isFinishing);
        JsonObject invite = server.pendingInvites().get(0).getAsJsonObject();
        assertEquals("Fay", invite.get("firstName").getAsString());
        assertEquals("fay@x.example", invite.get("email").getAsString());
    }

    @Test
    public void aCircleIsCreatedFromTheOverviewAndAnEmptyNameIsRefused() throws Exception {
        loadCircle();
        OnboardingAddCircleOverviewActivity.start(host);
        OnboardingAddCircleOverviewActivity overview = started(host, OnboardingAddCircleOverviewActivity.class);
        overview.findViewById(R.id.overview_action).performClick();
        // Kept so that the add screen's result can later be handed back to the overview as the
        // answer to this request.
        Intent add = shadowOf(overview).peekNextStartedActivity();
        OnboardingAddCircleActivity screen = started(overview, OnboardingAddCircleActivity.class);
        screen.findViewById(R.id.add_circle_create).performClick();
        // Creating with no name shows a toast instead of creating a circle.
        assertEquals(context.getString(R.string.add_circle_name_missing), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.add_circle_name)).setText(" Friends ");
        screen.findViewById(R.id.add_circle_create).performClick();
        waitFor(screen::isFinishing);

        String friends = CircleManager.getInstance(context).getActiveCircleId();
        // The name " Friends " is saved as "Friends", and the new circle becomes the active one.
        assertEquals("Friends", server.circle(friends, uid).get("name").getAsString());
        // Handing the add screen's result back to the overview makes it finish.
        shadowOf(overview).receiveResult(add, shadowOf(screen).getResultCode(), null);
        assertTrue(overview.isFinishing());
    }

    @Test
    public void familyIsPickedFromTheDeviceContactsAndGoesOnToTheKidsQuestion() throws Exception {
        loadCircle();
        String hal = contacts.add("Hal", "Lee", "hal@x.example");
        String ida = contacts.add("Ida", "Moe", "4155550106");
        ResultHolder holder = new ResultHolder();
        // Searches the address book for this name and email and leaves the outcome in holder,
        // which the family screen then reads.
        new ContactSearchTask(context, "Ann", "Lee", "ann@x.example", holder).execute();
        OnboardingAddFamilyActivity.start(from(), 0, cid, true, true, holder, true);
        OnboardingAddFamilyActivity screen = started(host, OnboardingAddFamilyActivity.class);
        OnboardingAddFamilyFragment family = (OnboardingAddFamilyFragment) screen.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> family.contactsLoaded);
        // Idling a simulated second lets the pager and its pages finish laying out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Family", ((TextView) screen.findViewById(R.id.add_family_title)).getText().toString());
        assertEquals(2, family.pagerAdapter.getCount()); // Hal shares the user's last name
        // Hal is preselected; nothing else is.
        assertEquals(Collections.singleton(hal), family.selectedContacts.keySet());
        // The second page lists all contacts, where Ida is picked by hand.
        family.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(family.allContactsFragment, "Ida Moe");
        screen.findViewById(R.id.add_family_next).performClick();
        // Next opens the kids screen, passing the lookup keys of every picked contact: the
        // preselected Hal and the hand-picked Ida.
        Intent kids = shadowOf(screen).getNextStartedActivity();
        assertEquals(OnboardingAddKidsActivity.class.getName(), kids.getComponent().getClassName());
        assertEquals(new HashSet<String>(Arrays.asList(hal, ida)),
                ((HashMap<?, ?>) kids.getSerializableExtra("EXTRA_CONTACT_ID_NAME_MAP")).keySet());
    }

    @Test
    public void aPlaceIsSavedToTheCircleWithItsNameAndAddressAndAnEmptyNameIsRefused() throws Exception {
        loadCircle();
        ShadowGeocoder.setIsPresent(false); // the host has no geocoder: the picked address is kept as typed
        OnboardingAddPlaceActivity.start(from(), 4);
        OnboardingAddPlaceActivity screen = started(host, OnboardingAddPlaceActivity.class);
        screen.findViewById(R.id.add_place_address).performClick();
        // Peeked so that the picker's result can be fed back as the answer to this request.
        Intent pick = shadowOf(screen).peekNextStartedActivity();
        AddressPicker picker = started(screen, AddressPicker.class);
        EditText address = picker.findViewById(R.id.edittext);
        address.setText("1 Main St");
        // The done action submits the typed address, and the picker's result code and data are
        // then passed back to the place screen.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> "1 Main St".equals(screen.place.address1));

        screen.findViewById(R.id.add_place_save).performClick();
        // Saving without a name shows a toast and saves nothing.
        assertEquals(context.getString(R.string.add_place_enter_name), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.place_name_edit)).setText("School");
        screen.findViewById(R.id.add_place_save).performClick();
        waitFor(screen::isFinishing);
        JsonObject place = server.places(cid).get(0).getAsJsonObject();
        assertEquals("School", place.get("name").getAsString());
        assertEquals("1 Main St", place.get("address").getAsString());
        assertTrue(server.notifications(cid).toString().contains("\"address1\":\"1 Main St\"")); // its new-place card
    }

    @Test
    public void eachStepNotDoneOpensItsScreenAndItsResultMarksItDone() throws Exception {
        OnboardingProgressDialog progress = newUserOnTheMap();
        // Step 0, creating the circle, is already done and starts nothing when tapped.
        assertTrue(done(progress, 0));
        assertNull(tap(progress, 0));
        Class<?>[] screens = {OnboardingAddFamilyOverviewActivity.class, OnboardingAddPlaceOverviewActivity.class,
                OnboardingAddEmergencyContactsActivity.class};
        // Steps 1 to 3 open the family overview, the place overview and the emergency contacts
        // screen in turn. Each step is unchecked until RESULT_OK comes back for the request it
        // made.
        for (int step = 1; step <= 3; step++) {
            Intent screen = tap(progress, step);
            assertEquals(screens[step - 1].getName(), shadowOf(progress.getActivity()).getNextStartedActivity().getComponent().getClassName());
            assertFalse(done(progress, step));
            shadowOf(progress.getActivity()).receiveResult(screen, Activity.RESULT_OK, null);
            assertTrue(done(progress, step));
        }
    }

    @Test
    public void aPlaceAddedFromTheProgressIsKeptOnTheNewCircle() throws Exception {
        OnboardingProgressDialog progress = newUserOnTheMap();
        // Step 2 opens the place overview, whose action opens the place screen. The place is saved
        // with only a name.
        tap(progress, 2);
        OnboardingAddPlaceOverviewActivity overview = started(progress.getActivity(), OnboardingAddPlaceOverviewActivity.class);
        overview.findViewById(R.id.overview_action).performClick();
        OnboardingAddPlaceActivity screen = started(overview, OnboardingAddPlaceActivity.class);
        ((EditText) screen.findViewById(R.id.place_name_edit)).setText("Home");
        screen.findViewById(R.id.add_place_save).performClick();
        waitFor(screen::isFinishing);
        // The place is listed on the active circle, which is the circle just created.
        assertEquals("Home", CircleManager.getInstance(context).getActiveCircle().getPlaces().get(0).getName());
    }

    @Test
    public void aRefusedAddOfEmergencyContactsClosesTheProgressAndSaysSoAndARetryAddsThem() throws Exception {
        String dan = contacts.add("Dan", "Ito", "4155550104");
        OnboardingProgressDialog progress = newUserOnTheMap();
        // Step 3 opens the emergency contacts screen directly, with no overview.
        tap(progress, 3);
        OnboardingAddEmergencyContactsActivity screen = started(progress.getActivity(), OnboardingAddEmergencyContactsActivity.class);
        waitFor(() -> screen.contactsFragment != null && screen.contactsFragment.getView() != null);
        tap(screen.contactsFragment, "Dan Ito");
        screen.findViewById(R.id.add_button).performClick();
        textSent(dan, SmsManager.RESULT_ERROR_GENERIC_FAILURE); // no text went out: the server refuses an empty add
        run(ContactsSyncService.class);
        // The refused add removes the progress dialog and shows a toast, and the screen stays open
        // so the user can try again.
        waitFor(() -> !screen.progressDialog.isAdded());
        assertEquals(context.getString(R.string.emergency_contact_add_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The retry sends a fresh text to Dan, and its success lets the sync service save him.
        screen.findViewById(R.id.add_button).performClick();
        textSent(dan, Activity.RESULT_OK);
        run(ContactsSyncService.class);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The active circle is the one the new user created, so that is where Dan must be saved.
        String rays = CircleManager.getInstance(context).getActiveCircleId();
        assertEquals("Dan", server.emergencyContacts(rays).get(0).getAsJsonObject().get("firstName").getAsString());
    }
}
