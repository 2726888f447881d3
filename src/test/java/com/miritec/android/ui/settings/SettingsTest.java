/*
 * Drives the settings screens end to end under Robolectric against the test server from
 * ServerCase, checking that each change reaches both the server and the app's stored state.
 * Helpers open a fragment inside MainFragmentActivity, tap preference rows, find list rows by
 * member or place id, and poll with waitFor while idling the main looper, because saves run off
 * the main thread and post their results back. When a screen starts another screen, the test takes
 * the next started intent and opens it in a fresh activity. Tests rely on the server fields cid
 * and uid, and on singletons such as UserManager and CircleManager.
 */
package com.miritec.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.messaging.PreferenceHelper;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Places;
import com.miritec.android.models.gson.User.UnitOfMeasure;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.partner.YahooJapanManager;
import com.miritec.android.ui.account.ForgotPasswordActivity;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.base.PreferenceFragment;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.ui.onboarding.PartnerLoginActivity;
import com.miritec.android.utils.DistanceUnitPreferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ServerCase {

    /** The screen as the app opens it: MainFragmentActivity naming the fragment's class. */
    <F extends Fragment> F open(Class<F> fragment, Bundle args) {
        // Builds the same intent the app uses, so MainFragmentActivity creates the fragment from
        // its class and arguments instead of the test attaching it by hand.
        return open(MainFragmentActivity.createIntent(context, fragment, args));
    }

    @SuppressWarnings("unchecked")
    static <F extends Fragment> F open(Intent intent) {
        // setup() runs create, start and resume, and the idle then runs anything posted during
        // them, such as fragment transactions, so getCurrentFragment returns the shown fragment;
        // the unchecked cast trusts F, and a wrong F fails with a ClassCastException at the
        // caller.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (F) activity.getCurrentFragment();
    }

    Intent next() {
        // Removes and returns the next activity intent started on the context, so two calls never
        // return the same intent; returns null when nothing was started.
        return shadowOf(context).getNextStartedActivity();
    }

    String addBob() {
        // Bob joins the test circle as a non-admin (false), giving the circle a second member
        // beside the signed-in user.
        String bob = server.addUser("Bob", "Ray", "bob@x.example", "pw");
        server.addMember(cid, bob, false);
        return bob;
    }

    JsonObject member(String id) {
        // A linear search over the server's member list; it returns null when the member is gone,
        // so a waitFor that dereferences the result throws rather than waits.
        for (JsonElement m : server.members(cid)) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) return m.getAsJsonObject();
        }
        return null;
    }

    /** The row of a list whose item is the member (or whose alert is for the place). */
    static View row(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Member lists hold FamilyMember items and any other item is cast to GeofenceAlert and
            // matched by its place id; the first matching row wins.
            String itemId = item instanceof FamilyMember ? ((FamilyMember) item).getId()
                    : ((GeofenceAlert) item).getPlaceId();
            // A null convertView makes the adapter build a fresh row bound to the item, and clicks
            // on that row still run the adapter's listeners.
            if (itemId.equals(id)) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no row " + id);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition every 20 ms for up to 10 seconds and idles the main looper between
        // checks so posted callbacks run; a condition that is already true returns at once, and an
        // exception from the condition ends the wait.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a preference's row in the screen's list. */
    public static void tap(PreferenceFragment f, String key) {
        // Compares the adapter's items with the found Preference by identity and clicks through
        // performItemClick, the path a real tap takes, so the preference's own click handling and
        // dialogs run; an unknown key clicks nothing.
        Preference pref = f.findPreference(key);
        ListView list = (ListView) f.getView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) list.performItemClick(adapter.getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dialog the code has no opener for, shown over the profile settings. */
    <D extends DialogFragment> D show(D dialog) {
        // Opens the profile settings only to borrow its fragment manager, then idles so the dialog
        // is created and getDialog returns it.
        dialog.show(open(SettingsFragment.class, null).getFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog in the process, so after each click it may be a
        // different dialog from the one read before.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void profileShowsTheUserAndLogsOutToTheIntro() throws Exception {
        OnboardingIntroActivity.fetchCircles(context);
        SettingsFragment f = open(SettingsFragment.class, null);
        ListView list = (ListView) f.getView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("ann@x.example", ((TextView) row.findViewById(R.id.email)).getText().toString());
        tap(f, "profile_link");
        assertEquals("Ann Lee", shadowOf(dialog()).getTitle().toString());

        tap(f, "logout");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing the token and finishing the screen are polled separately before the started
        // intro screen is checked.
        waitFor(() -> UserManager.getInstance(context).getAccessToken() == null);
        waitFor(() -> f.getActivity().isFinishing());
        assertEquals(OnboardingIntroActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // The server log records method, path and body, so this also requires the logout request
        // to carry an empty JSON body.
        assertTrue(server.requests().contains("POST /v3/oauth2/logout {}"));
    }

    @Test
    public void trackingOptionsSaveTheFrequency() throws Exception {
        SettingsFragment f = open(SettingsFragment.class, null);
        tap(f, "tracking_options");
        AlertDialog d = dialog();
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 on the seek bar must be stored as INTERVAL_HOUR under the "frequency"
        // preference once the positive button is clicked and the looper has idled.
        assertEquals(TrackingOptionsDialog.INTERVAL_HOUR, PreferenceHelper.getInt(context, "frequency", 0));
    }

    @Test
    public void circleListOpensManagementWhereRenameAdminAndRemoveReachTheServer() throws Exception {
        String bob = addBob();
        OnboardingIntroActivity.fetchCircles(context);
        ListView circles = (ListView) open(CircleListFragment.class, null).getView();
        // The first circle's row starts the management screen as a new activity, so it is opened
        // from the intent taken by next().
        circles.performItemClick(circles.getAdapter().getView(0, null, circles), 0, 0);
        CircleManageFragment manage = open(next());
        ((CheckBox) row(manage.mUserListView, bob).findViewById(R.id.admin)).performClick();
        // Ticking Bob's admin box must set isAdmin on the server's copy of the member.
        waitFor(() -> member(bob).get("isAdmin").getAsBoolean());

        shadowOf(manage.getActivity()).clickMenuItem(R.id.action_edit);
        // The edit menu item starts a second instance of the same fragment class, which is opened
        // from its own intent.
        CircleManageFragment edit = open(next());
        edit.getView().findViewById(R.id.circle_name_edit).performClick();
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.circle_name)).setText("Lees");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.circle(cid, uid).get("name").getAsString().equals("Lees"));

        row(edit.mUserListView, bob).findViewById(R.id.trash).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A single member left means only the signed-in user remains after Bob's removal is
        // confirmed.
        waitFor(() -> server.members(cid).size() == 1);
    }

    @Test
    public void circleAlertPreferencesLoadAndSave() throws Exception {
        OnboardingIntroActivity.fetchCircles(context);
        Bundle args = new Bundle();
        // The fragment reads the circle from its arguments, so the cached circle is passed in as a
        // Parcelable.
        args.putParcelable(CirclePreferencesFragment.EXTRA_CIRCLE, CircleManager.getInstance(context).getCircle(cid));
        CirclePreferencesFragment f = open(CirclePreferencesFragment.class, args);
        CheckBoxPreference email = (CheckBoxPreference) f.findPreference("pref_alert_email");
        waitFor(email::isChecked); // the server's 1
        for (String key : new String[] {"email", "push"}) {
            tap(f, "pref_alert_" + key);
            // Waiting for the server's 0 alone could pass before the screen has handled the
            // answer, so the condition also requires the preference to be enabled before its
            // checked state is read.
            waitFor(() -> server.preferences(cid, uid).get(key).getAsInt() == 0 && f.findPreference("pref_alert_" + key).isEnabled());
            assertEquals(false, ((CheckBoxPreference) f.findPreference("pref_alert_" + key)).isChecked());
        }
        tap(f, "pref_alert_sms"); // not a Premium circle: the Premium dialog instead
        assertEquals(context.getString(R.string.premium_required_message),
                shadowOf(dialog()).getMessage().toString());
        // Both the local box and the server's value of 1 are unchanged, so the blocked tap saved
        // nothing.
        assertTrue(((CheckBoxPreference) f.findPreference("pref_alert_sms")).isChecked());
        assertEquals(1, server.preferences(cid, uid).get("sms").getAsInt());
    }

    /** Place alerts of the circle, its members and places loaded as the app keeps them. */
    PlaceAlertsSettingsFragment openPlaceAlerts(int rows) throws Exception {
        // Loads the circle's places from the server with the app's own client, parses them as
        // Places, and stores them on the cached circle before the screen opens; the screen fills
        // asynchronously, so the helper waits for the expected row count.
        OnboardingIntroActivity.fetchCircles(context);
        CircleManager.getInstance(context).getCircle(cid).setPlaces(ApiClient.getInstance().fromJson(
                ApiClient.get(context, String.format(Places.BASE_URL, cid)).body.toString(), Places.class));
        PlaceAlertsSettingsFragment f = open(PlaceAlertsSettingsFragment.class, PlaceAlertsSettingsFragment.createBundle(cid));
        waitFor(() -> f.lsComposer.getAdapter().getCount() == rows);
        return f;
    }

    @Test
    public void placeAlertsPerMemberAndPlaceLoadAndSave() throws Exception {
        String bob = addBob();
        String home = server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
        String work = server.addPlace(cid, "Work", 37.1, -122.1, 150, uid);
        // The alert is stored through the app's client before the screen opens, so it is read back
        // as existing state: arrives "0" and leaves "1" for Bob at Home.
        ApiClient.post(context, "https://api.example/v3/circles/" + cid + "/places/alerts",
                Map.of("placeId", home, "userId", bob, "arrives", "0", "leaves", "1"));
        PlaceAlertsSettingsFragment f = openPlaceAlerts(2); // Bob at Home and at Work
        View homeRow = row(f.lsComposer, home), workRow = row(f.lsComposer, work);
        assertEquals("Bob", ((TextView) homeRow.findViewById(R.id.category_title)).getText().toString());
        assertEquals(false, ((CheckBox) homeRow.findViewById(R.id.cGeofenceArrive)).isChecked());
        assertTrue(((CheckBox) homeRow.findViewById(R.id.cGeofenceLeave)).isChecked());
        assertTrue(((CheckBox) workRow.findViewById(R.id.cGeofenceArrive)).isChecked()); // unset: arrivals

        workRow.findViewById(R.id.cGeofenceLeave).performClick();
        // The server keys place alerts by "userId|placeId", and Work had no entry before the
        // click, so the key's presence shows that the save arrived.
        waitFor(() -> server.placeAlerts(cid, uid).has(bob + "|" + work));
        JsonObject saved = server.placeAlerts(cid, uid).getAsJsonObject(bob + "|" + work);
        // The tap on Leave turns leaves on, and arrives keeps its default of on, so both are saved
        // true.
        assertTrue(saved.get("arrives").getAsBoolean() && saved.get("leaves").getAsBoolean());
    }

    @Test
    public void mapOptionsSwitchLayersAndCrimePeriodOnTheServerAndTheUser() throws Exception {
        MapOptionsFragment f = open(MapOptionsFragment.class, null);
        tap(f, "pref_map_fire");
        tap(f, "pref_map_crime");
        shadowOf(dialog()).clickOnItem(2); // one week
        // The layer choices are first waited for on the user object held by UserManager, then read
        // from the server's settings, where each value is stored as a string.
        waitFor(() -> UserManager.getInstance(context).getUser().getMapFire()
                && "1w".equals(UserManager.getInstance(context).getUser().getMapCrimeDuration()));
        JsonObject settings = server.user(uid).getAsJsonObject("settings");
        assertEquals("1", settings.get("fire").getAsString());
        assertEquals("1w", settings.get("crimeDuration").getAsString());
        // After a period is chosen the crime layer is saved as "1", while police, which was not
        // tapped, stays "0".
        assertEquals("1", settings.get("crime").getAsString());
        assertEquals("0", settings.get("police").getAsString());
    }

    @Test
    public void aMapOptionTheServerCannotSaveGoesBackAndSaysSo() throws Exception {
        MapOptionsFragment f = open(MapOptionsFragment.class, null);
        CheckBoxPreference fire = (CheckBoxPreference) f.findPreference("pref_map_fire");
        // With the server down the save fails, and the toast is the sign that the failure has been
        // handled.
        server.stop(); // the save can't reach the server
        tap(f, "pref_map_fire");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(fire.isChecked());
        // The default of true means this passes only if a stored false is present, not merely when
        // the key is missing.
        assertFalse(fire.getSharedPreferences().getBoolean("pref_map_fire", true));
        assertFalse(UserManager.getInstance(context).getUser().getMapFire());
    }

    @Test
    public void deleteAccountChecksThePasswordAsksAReasonAndRemovesTheAccount() throws Exception {
        OnboardingIntroActivity.fetchCircles(context);
        tap(open(SettingsFragment.class, null), "delete_account");
        DeleteAccountFragment f = open(next());
        f.getView().findViewById(R.id.delete_account).performClick();
        ((EditText) dialog().findViewById(R.id.password)).setText("wrong");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The bad-password view may not exist yet, so the condition accepts a null lookup and
        // keeps waiting.
        waitFor(() -> dialog().findViewById(R.id.badPassword) != null
                && dialog().findViewById(R.id.badPassword).getVisibility() == View.VISIBLE);
        ((EditText) dialog().findViewById(R.id.password)).setText("secret");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Peeking leaves the intent in place, so next() below takes the same intent.
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);

        ConfirmDeleteAccountFragment confirm = open(next());
        View delete = confirm.getView().findViewById(R.id.delete_account_button);
        delete.performClick();
        // Clicking delete with no reason chosen only shows a toast.
        assertEquals(context.getString(R.string.delete_account_choose_reason), ShadowToast.getTextOfLatestToast());
        RadioButton reason = (RadioButton) confirm.radioGroup.getChildAt(0);
        reason.setChecked(true);
        delete.performClick();
        Activity screen = confirm.getActivity();
        // Holding the server's monitor while confirming and recreating makes the deletion finish
        // after the recreation; the old instance, kept as screen, must still finish.
        synchronized (server) { // the server answers after the phone has turned
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            screen.recreate();
        }
        waitFor(() -> server.user(uid) == null && screen.isFinishing());
        // The text of the first reason button must reach the server as the reason parameter of the
        // DELETE.
        assertEquals(reason.getText().toString(), server.lastParams("DELETE /v3/users/me").get("reason"));
        assertNull(UserManager.getInstance(context).getUser());
        assertEquals(OnboardingIntroActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void changePasswordRefusesEmptyFieldsAndSendsTheChange() throws Exception {
        AlertDialog d = (AlertDialog) show(new ChangePasswordDialogFragment()).getDialog();
        View save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        save.performClick();
        // With both fields empty, the missing current password is reported first, and the missing
        // new password only once the current one is filled in.
        assertEquals(context.getString(R.string.error_enter_current_password), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.password_current)).setText("secret");
        save.performClick();
        assertEquals(context.getString(R.string.error_enter_password), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.password_new)).setText("n3w");
        save.performClick();
        waitFor(() -> "n3w".equals(server.password(uid)));
        waitFor(() -> context.getString(R.string.dlg_msg_password_changed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void distanceDialogSavesTheChosenUnit() throws Exception {
        DistancePreferenceDialog f = show(new DistancePreferenceDialog());
        // The first check needs no wait because the dialog opens with the user's stored unit
        // already selected.
        assertTrue(((RadioButton) f.getDialog().findViewById(R.id.distancePreferenceImperial)).isChecked()); // the user's "i"
        f.getDialog().findViewById(R.id.distancePreferenceMetric).performClick();
        // The unit is saved locally at once, while the server's copy ("m") arrives later and is
        // polled for.
        assertEquals(UnitOfMeasure.METRIC, DistanceUnitPreferences.getUnitOfMeasure(context));
        waitFor(() -> server.user(uid).get("unitOfMeasure").getAsString().equals("m"));
    }

    @Test
    public void offenderLayerOfferedOnlyInTheUs() {
        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkCountryIso("gb");
        // Each open builds a new activity, so the preference list is rebuilt for the country set
        // just before it.
        assertNull(open(MapOptionsFragment.class, null).findPreference("pref_map_offender"));
        shadowOf(phone).setNetworkCountryIso("us");
        assertNotNull(open(MapOptionsFragment.class, null).findPreference("pref_map_offender"));
    }

    @Test
    public void placeAlertsListEachMemberOnceAfterAPlacesUpdateAndShowSaveErrors() throws Exception {
        addBob();
        String home = server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
        PlaceAlertsSettingsFragment f = openPlaceAlerts(1);
        context.sendBroadcast(new Intent(context.getPackageName() + ".UpdateService.ACTION_PLACES_UPDATED")
                .putExtra(".CustomIntent.EXTRA_CIRCLE", CircleManager.getInstance(context).getCircle(cid)));
        shadowOf(Looper.getMainLooper()).idle();
        // The places-updated broadcast carries the same circle, and the count stays at 1, so the
        // rebuilt list does not repeat Bob.
        assertEquals(1, f.lsComposer.getAdapter().getCount());

        // Home is deleted on the server behind the screen's back, so the following save fails and
        // the server's message is shown unchanged as the toast.
        ApiClient.delete(context, String.format(Places.BASE_URL, cid) + "/" + home);
        row(f.lsComposer, home).findViewById(R.id.cGeofenceLeave).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No such place or member", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordShowsTheServersRefusal() throws Exception {
        AlertDialog d = (AlertDialog) show(new ChangePasswordDialogFragment()).getDialog();
        ((EditText) d.findViewById(R.id.password_current)).setText("not it");
        ((EditText) d.findViewById(R.id.password_new)).setText("n3w");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A wrong current password leaves the stored password as it was, and the server's refusal
        // text is shown as the toast.
        assertEquals("secret", server.password(uid));
        assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void partnerUsersConfirmThroughThePartnerSignIn() throws Exception {
        OnboardingIntroActivity.fetchCircles(context);
        // Marking the account as linked to the partner sends the delete button to the partner's
        // sign-in instead of a password dialog.
        YahooJapanManager.setLinked(context, true);
        DeleteAccountFragment f = open(DeleteAccountFragment.class, null);
        f.getView().findViewById(R.id.delete_account).performClick();
        Intent login = next();
        PartnerLoginActivity partner = Robolectric.buildActivity(PartnerLoginActivity.class, login).setup().get();
        ((EditText) partner.findViewById(R.id.intro_username)).setText("ann@x.example");
        ((EditText) partner.findViewById(R.id.intro_password)).setText("secret");
        partner.findViewById(R.id.intro_sign_in).performClick();
        waitFor(partner::isFinishing);
        // The partner activity was built apart from the fragment's activity, so its result code is
        // handed back by hand against the original login intent.
        shadowOf(f.getActivity()).receiveResult(login, shadowOf(partner).getResultCode(), null);
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        assertEquals(ConfirmDeleteAccountFragment.class.getName(), next().getStringExtra("EXTRA_FRAGMENT_CLASS"));

        f.getView().findViewById(R.id.delete_account).performClick(); // a second partner sign-in given up
        // Cancelling the second partner sign-in must not open a password check.
        shadowOf(f.getActivity()).receiveResult(next(), Activity.RESULT_CANCELED, null);
        assertFalse(dialog().isShowing()); // no new check of the earlier partner credentials
    }

    @Test
    public void forgotPasswordAsksTheServerForAReset() throws Exception {
        OnboardingIntroActivity.fetchCircles(context);
        show(new ChangePasswordDialogFragment()).getDialog().findViewById(R.id.forgot_password_text).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next()).setup().get();
        // Send is clicked without typing anything, so the email that reaches the server must be
        // the signed-in user's address, filled in by the screen.
        forgot.findViewById(R.id.forgot_password_send).performClick();
        waitFor(forgot::isFinishing);
        assertEquals("ann@x.example", server.lastParams("POST /v3/users/password/reset").get("email"));
    }
}
