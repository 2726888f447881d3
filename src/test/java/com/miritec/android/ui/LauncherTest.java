/*
 * Exercises app start-up against the server: the manifest launcher intent signed out and signed
 * in, merge and referral links, and the background work a sign-in on the intro sets going. That
 * work covers places, location reporting, push registration, reminders and the periodic location
 * alarm. waitRunning drives it by turning each service start the app queues into a Robolectric
 * controller. It keeps one controller per class in the services map and runs its start command
 * until a condition holds. signInOnIntro and settings are shared first steps. reset clears static
 * singletons before tests that need fresh ones.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.LaunchPreferences;
import com.miritec.android.managers.DataChangeManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.location.FusedLocationClient;
import com.miritec.android.location.LocationStore;
import com.miritec.android.location.PolicyFactory;
import com.miritec.android.location.WifiConnectionReceiver;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.reminders.ReminderContract;
import com.miritec.android.reminders.SyncService;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.settings.SettingsFragment;
import com.miritec.android.ui.settings.SettingsTest;
import com.miritec.android.ui.account.ExchangeTokenActivity;
import com.miritec.android.services.UserService;
import com.miritec.android.ui.emergencycontacts.HelpAlertActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start through the manifest's launcher intent, signed out, signed in and with links. */
public class LauncherTest extends ScreensCase {

	@Test
	public void signedOutIntroSignsInToTheMapWithTheCircle() throws Exception {
		// Signed out, so the launcher intent lands on the intro.
		UserService.logout(app);
		Activity intro = Screens.launch(Screens.launcher());
		assertTrue(intro instanceof OnboardingIntroActivity);
		((EditText) intro.findViewById(R.id.intro_username)).setText("ann@x.example");
		((EditText) intro.findViewById(R.id.intro_password)).setText("wrong");
		intro.findViewById(R.id.intro_sign_in).performClick();
		TextView error = intro.findViewById(R.id.intro_error);
		// The wrong password must fill the error view; the wait ends once it holds any text.
		waitFor(() -> error.length() > 0);
		((EditText) intro.findViewById(R.id.intro_password)).setText("secret");
		intro.findViewById(R.id.intro_sign_in).performClick();
		// With the right password, the intro finishes and starts the next screen, which is
		// launched below.
		waitFor(intro::isFinishing);
		Activity map = Screens.launch(shadowOf(app).getNextStartedActivity());
		assertTrue(map instanceof MainMapActivity);
		// The visible texts are also the failure message, so a failure shows what the map did
		// display.
		assertTrue(Screens.texts(map), Screens.texts(map).contains("Family"));
	}

	@Test
	public void signedInOpensTheMapWithItsMenuAndTheStartupDialogsInOrder() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
		// A second circle is fetched and then removed locally after the data change is
		// acknowledged. Together with location turned off and the first-launch flag cleared, this
		// is the state the startup dialogs below are checked in.
		String gone = server.addCircle("Old", uid);
		OnboardingIntroActivity.fetchCircles(app);
		DataChangeManager.getInstance(app).acknowledge();
		CircleManager.getInstance(app).removeCircle(gone);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		LaunchPreferences.clearFirstLaunch(app);

		Activity map = Screens.launch(Screens.launcher());
		assertTrue(map instanceof MainMapActivity);
		Menu menu = ((Toolbar) map.findViewById(R.id.main_toolbar)).getMenu();
		for (int id : new int[] {R.id.action_notifications, R.id.action_checkin, R.id.action_help_alert}) {
			assertTrue(menu.findItem(id).isVisible());
		}
		// The dialogs come one at a time: data change, then location off. Each is dismissed and
		// waited out before the next is read, and the circle invite prompt is last.
		for (int title : new int[] {R.string.data_change_title, R.string.location_off_title}) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(map.getString(title), shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
			waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		}
		assertEquals(map.getString(R.string.circle_prompt_invite_title, "Family"),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		shadowOf(app).clearNextStartedActivities();
		// The help alert item is handled and opens HelpAlertActivity; the notifications item opens
		// no activity.
		assertTrue(map.onOptionsItemSelected(menu.findItem(R.id.action_help_alert)));
		assertEquals(HelpAlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		map.onOptionsItemSelected(menu.findItem(R.id.action_notifications));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void onboardingMergeLinkAndReferral() throws Exception {
		server.addUser("Bob", "Ray", "bob@x.example", "pw");
		UserService.signIn(app, "bob@x.example", "pw");
		Activity front = Screens.launch(Screens.launcher());
		// A new user with no circle is sent to the add-circle screen on launch.
		assertEquals("com.miritec.android.ui.onboarding.OnboardingAddCircleActivity", front.getClass().getName());

		UserService.logout(app);
		// A merge link carrying an exchange token for the first user. The link activity hands off
		// to ExchangeTokenActivity, which signs that user in and opens the map.
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://miritec.example/merge/android/" + server.exchangeTokenFor(uid))));
		Activity exchange = Screens.start(shadowOf(app).getNextStartedActivity());
		assertTrue(exchange instanceof ExchangeTokenActivity);
		waitFor(exchange::isFinishing);
		assertEquals(MainMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(uid, UserManager.getInstance(app).getUserId());

		// Clearing the log leaves only this launch's referral event to match. The utm_source value
		// becomes the referral id, and the result reads LOGGED_IN because a user is signed in.
		ShadowLog.clear();
		Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://miritec.example/?utm_source=friend7")));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("referral id friend7 result LOGGED_IN")));
	}

	@Test
	public void refusedTokenLeadsToTheIntroAndRecommenderAndPushLinksOpenTheirScreens() throws Exception {
		UserService.logout(app);
		// A token path the server refuses sends the signed-out user back to the intro.
		Activity exchange = Screens.start(new Intent(app, ExchangeTokenActivity.class).putExtra("EXTRA_PATH", "/merge/android/used"));
		waitFor(exchange::isFinishing);
		assertEquals(OnboardingIntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		UserService.signIn(app, "ann@x.example", "secret");
		OnboardingIntroActivity.fetchCircles(app);
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://miritec.example/recommender")));
		assertEquals("com.miritec.android.ui.family.ShareRecommenderActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A launcher intent with a notification extra still opens the map.
		Intent push = Screens.launcher().putExtra("notification", new android.os.Bundle());
		assertTrue(Screens.launch(push) instanceof MainMapActivity);
	}

	@Test
	public void backBeforeTheMapFragmentIsAddedClosesTheMap() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
		// Only created, so back is pressed before the later lifecycle steps have run.
		ActivityController<MainMapActivity> map = Robolectric.buildActivity(MainMapActivity.class, MainMapActivity.createIntent(app)).create();
		map.get().onBackPressed();
		assertTrue(map.get().isFinishing());
		map.destroy();
	}

	/**
	 * Keyed by service class name. Repeated starts of a class go to one instance, which keeps its
	 * state between starts.
	 */
	private final Map<String, ServiceController<?>> services = new HashMap<>();

	/** Runs the main looper and the services the app started (one instance each) until the condition holds. */
	private void waitRunning(Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			// Each poll drains every queued service start before checking the condition, so
			// services started by other services also run.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
				String name = i.getComponent().getClassName();
				if (!services.containsKey(name)) {
					// The first start of a class builds and creates its controller with this
					// intent; later starts reuse it.
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
				}
				// withIntent swaps in the current intent before startCommand. Flags are always 0
				// and the start id is always 1.
				services.get(name).withIntent(i).startCommand(0, 1);
			}
			return condition.call();
		});
	}

	/** Signed out, the launcher's intro signs Ann in; the screen it opens. */
	private Activity signInOnIntro() throws Exception {
		UserService.logout(app);
		Activity intro = Screens.launch(Screens.launcher());
		((EditText) intro.findViewById(R.id.intro_username)).setText("ann@x.example");
		((EditText) intro.findViewById(R.id.intro_password)).setText("secret");
		intro.findViewById(R.id.intro_sign_in).performClick();
		waitFor(intro::isFinishing);
		// Launches and returns whatever the intro started once it finished.
		return Screens.launch(shadowOf(app).getNextStartedActivity());
	}

	/** Profile settings opened from the map. */
	private SettingsFragment settings(Activity map) throws Exception {
		SettingsFragment.start(map);
		MainFragmentActivity activity = (MainFragmentActivity) Screens.start(shadowOf(app).getNextStartedActivity());
		// The fragment is attached after the activity starts, so this polls until the host reports
		// one.
		waitFor(() -> activity.getCurrentFragment() != null);
		return (SettingsFragment) activity.getCurrentFragment();
	}

	/**
	 * Clears a private static field by reflection; callers use it before anything builds a fresh
	 * instance.
	 */
	private static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null); // a previous test's instance holds its Application
	}

	@Test
	public void introSignInLoadsThePlacesAsALaunchDoes() throws Exception {
		server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
		signInOnIntro();
		// The places arrive only after the services the sign-in started have run, and waitRunning
		// drives those services.
		waitRunning(() -> CircleManager.getInstance(app).getCircle(cid).hasPlacesData());
		assertEquals("Home", CircleManager.getInstance(app).getCircle(cid).getPlaces().iterator().next().name);
	}

	@Test
	public void introSignInStartsBackgroundLocationAndFixesReachTheServer() throws Exception {
		reset(FusedLocationClient.class, "client");
		signInOnIntro();
		// A stored auth token shows that location reporting has been set up.
		waitRunning(() -> LocationStore.getAuthToken(app) != null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(-122.25);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow LocationManager. The services then keep running until
		// the server holds a location for the user, with the latitude unchanged.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitRunning(() -> server.location(uid) != null);
		assertEquals(37.5, server.location(uid).get("latitude").getAsDouble(), 1e-9);
	}

	@Test
	public void introSignInRegistersForPushAndPreparesTheMessages() throws Exception {
		signInOnIntro();
		// Push registration shows as one device on the server, and the messages database file
		// exists once messaging is prepared.
		waitRunning(() -> server.devices(uid).size() == 1 && app.getDatabasePath("messaging.db").exists());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// One scheduled alarm must repeat every 900000 ms, which is 15 minutes.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.interval == 900000L));
	}

	@Test
	public void logoutStopsBackgroundLocationAndOpensTheIntroAsANewTask() throws Exception {
		reset(WifiConnectionReceiver.class, "receiver");
		Activity map = signInOnIntro();
		waitRunning(() -> LocationStore.getAuthToken(app) != null);
		SettingsFragment f = settings(map);
		SettingsTest.tap(f, "logout");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> f.getActivity().isFinishing());
		Intent intro = shadowOf(app).getNextStartedActivity();
		assertEquals(OnboardingIntroActivity.class.getName(), intro.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking checks only these two flags: both must be set, so the intro starts a new task
		// that replaces the old one.
		assertEquals(flags, intro.getFlags() & flags);
		assertNull(LocationStore.getAuthToken(app));
		// Sign-out clears the location token and turns the default policy off; the active policies
		// serve as the failure message.
		assertTrue(LocationStore.getActivePolicies(app, null).toString(), !LocationStore.isPolicyActive(app, PolicyFactory.DEFAULT_POLICY_NAME, null));
	}

	@Test
	public void chosenTrackingFrequencyRestartsThePeriodicLocation() throws Exception {
		Activity map = signInOnIntro();
		waitRunning(() -> LocationStore.isPolicyActive(app, PolicyFactory.DEFAULT_POLICY_NAME, null));
		SettingsTest.tap(settings(map), "tracking_options");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.seekbar)).setProgress(2);
		// Confirming the new SeekBar position must reschedule the periodic alarm.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The stored time of the next periodic alarm must move to more than 3000000 ms past now.
		waitFor(() -> LocationStore.getLong(app, "ALARM_NOTIFY-periodic", 0, null) - System.currentTimeMillis() > 3000000L);
	}

	@Test
	@Config(instrumentedPackages = "com.miritec.android.location.LocationDispatch") // its clock moves with the looper's
	public void periodicLocationGoesOnAfterItsFirstAlarm() throws Exception {
		signInOnIntro();
		waitRunning(() -> LocationStore.isPolicyActive(app, PolicyFactory.DEFAULT_POLICY_NAME, null));
		// Moving the looper on by 15 minutes brings the first policy alarm due; it is then fired
		// by hand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(policyAlarm(alarms));
		shadowOf(Looper.getMainLooper()).idle();
		// After firing, the policy alarm is set again 900000 ms past the current elapsed time, so
		// the cycle goes on.
		assertEquals(SystemClock.elapsedRealtime() + 900000L, policyAlarm(alarms).triggerAtTime);
	}

	private ShadowAlarmManager.ScheduledAlarm policyAlarm(ShadowAlarmManager alarms) {
		// Picks the first alarm whose PendingIntent carries the package-prefixed POLICY_ALARM
		// action; get throws if none is scheduled.
		return alarms.getScheduledAlarms().stream().filter(a -> a.operation != null && (app.getPackageName()
				+ ".location.POLICY_ALARM").equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
	}

	@Test
	public void remindersOfOtherMembersArePulledAfterSignInAndACircleSwitch() throws Exception {
		reset(SyncService.class, "syncAdapter");
		String bob = server.addUser("Bob", "Ray", "bob@x.example", "pw");
		server.addMember(cid, bob, false);
		String work = server.addCircle("Work", uid);
		server.addMember(work, bob, false);
		UserService.signIn(app, "bob@x.example", "pw");
		// While the second user is signed in, it creates a reminder in the family circle through
		// the API; the sync must store that id.
		String family = ApiClient.post(app, "https://api.example/v3/circles/" + cid + "/reminders", Collections.singletonMap("title", "Milk")).json.getString("id");
		signInOnIntro();
		waitRunning(() -> reminder(family));
		// Created after the sync that followed sign-in, so it can reach the local store only
		// through the sync that switching to the work circle starts.
		String later = ApiClient.post(app, "https://api.example/v3/circles/" + work + "/reminders", Collections.singletonMap("title", "Report")).json.getString("id");
		CircleManager.getInstance(app).switchToCircle(work);
		waitRunning(() -> reminder(later));
	}

	private boolean reminder(String serverId) {
		// Queries the local reminders provider by server id; any row means the sync stored that
		// reminder.
		try (Cursor c = app.getContentResolver().query(ReminderContract.CONTENT_URI, null, "serverId=?", new String[] {serverId}, null)) {
			return c.moveToNext();
		}
	}
}
