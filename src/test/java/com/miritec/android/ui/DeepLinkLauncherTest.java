/*
 * Opens each action of the app's link scheme through Screens.start and records what the link
 * activity did. That can be the activity it started, named by its fragment extra if it has one or
 * by its action if it has no component, a new dialog, or nothing. The recorded names are cut to
 * their last dotted part and compared as one string, so a single mismatch shows every action's
 * result at once. Later checks follow a started activity one step further. The zone-alert tests
 * check the dialog MainMapActivity shows for a circle with places and for one without.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.base.LauncherActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;
import com.miritec.android.ui.zonealerts.ZoneAlertHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Each action DeepLinkLauncher knows, as a link of the manifest's scheme, opens its screen. */
public class DeepLinkLauncherTest extends ScreensCase {

	@Test
	public void eachActionOpensItsScreen() throws Exception {
		// A place in the circle, with the circles already fetched, gives the place-related actions
		// data to open.
		server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
		OnboardingIntroActivity.fetchCircles(app);
		String[] actions = {"settings", "account", "avatar", "places", "help", "addplace", "circle", "messagethread",
				"addcircle", "memberactions", "emergencycontacts", "emergencycontactsadd", "family", "addreminder",
				"openmap", "messages", "premiumpromo", "mainmap", "sharerecommender", "tools", "support", "reminderintro",
				"parent", "group", "sharetopremium", "profile", "routes", "alerts", "invite", "zonealert"};
		StringBuilder got = new StringBuilder();
		for (String action : actions) {
			// Clearing the started-activity queue and noting the latest dialog before each link
			// means the lines below see only what this link produced.
			shadowOf(app).clearNextStartedActivities();
			Dialog before = ShadowDialog.getLatestDialog();
			Activity link = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miritec://" + action)));
			// Every link activity must finish after handing off, whichever way the link resolved.
			assertTrue(link.isFinishing());
			Intent opened = shadowOf(app).getNextStartedActivity();
			// Cases are checked in order. With no started activity, the result is dialog or
			// nothing, depending on whether the latest dialog changed. An implicit intent is named
			// by its action; for example, support gives SENDTO. A fragment host is named by its
			// EXTRA_FRAGMENT_CLASS. Any other intent is named by its component class.
			String screen = opened == null ? (ShadowDialog.getLatestDialog() != before ? "dialog" : "nothing")
					: opened.getComponent() == null ? opened.getAction()
					: opened.hasExtra("EXTRA_FRAGMENT_CLASS") ? opened.getStringExtra("EXTRA_FRAGMENT_CLASS")
					: opened.getComponent().getClassName();
			// Only the text after the last dot is kept, so android.intent.action.SENDTO becomes
			// SENDTO and a full class name becomes its simple name.
			got.append(action).append('=').append(screen.substring(screen.lastIndexOf('.') + 1)).append(' ');
		}
		assertEquals("settings=SettingsFragment account=AccountIntents avatar=OnboardingAvatarChooserActivity "
				+ "places=PlaceAlertsSettingsFragment help=HelpAlertActivity addplace=PlaceEditor circle=MainMapActivity "
				+ "messagethread=MessageThreadActivity addcircle=OnboardingAddCircleActivity memberactions=SettingsFragment "
				+ "emergencycontacts=ContactsActivity emergencycontactsadd=ContactsSelectorActivity family=CircleManageFragment "
				+ "addreminder=CreateReminderActivity openmap=MainMapActivity messages=MessageThreadActivity premiumpromo=MainMapActivity "
				+ "mainmap=MainMapActivity sharerecommender=ShareRecommenderActivity tools=MapOptionsFragment support=SENDTO "
				+ "reminderintro=ReminderIntroActivity parent=LauncherActivity group=CircleListFragment sharetopremium=ShareToPremiumActivity "
				+ "profile=SettingsFragment routes=HistoryLauncher alerts=CirclePreferencesFragment invite=AccountIntents "
				+ "zonealert=PlaceAlertsSettingsFragment ", got.toString());

		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miritec://addreminder")));
		shadowOf(app).getNextStartedActivity(); // the new reminder, over the start screen
		// The second activity started for addreminder is LauncherActivity.
		assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miritec://premiumpromo")));
		// premiumpromo resolved to MainMapActivity above; starting that intent must show the
		// premium promo dialog on the map.
		Screens.start(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.premium_promo_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miritec://mainmap")));
		// mainmap reaches the map too, but with no promo flag, so the dialog shown is the
		// onboarding progress one.
		Screens.start(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.onboarding_progress_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void zoneAlertLinkShowsTheFirstPlacesAlertsOnTheMap() throws Exception {
		server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);
		OnboardingIntroActivity.fetchCircles(app);
		UpdateService.requestPlaces(app, cid); // as a launch loads them
		// Runs the queued places request in a service built with that intent and started with id
		// 1.
		Robolectric.buildService(UpdateService.class, nextService(UpdateService.class)).create().startCommand(0, 1);
		// Places load asynchronously; the zone alert needs them before the link is opened.
		waitFor(() -> CircleManager.getInstance(app).getCircle(cid).hasPlacesData());
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("miritec://zonealert")));
		Screens.start(shadowOf(app).getNextStartedActivity());
		// The map opened by the link shows the alert dialog titled with the circle's first place.
		assertEquals("Home", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
	}

	@Test
	public void zoneAlertDialogOnTheMapOfACircleWithoutPlacesShowsNothing() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
		shadowOf(app).clearNextStartedActivities();
		// The latest dialog is noted before the map starts, so any dialog the map shows would
		// replace it.
		Dialog before = ShadowDialog.getLatestDialog();
		MainMapActivity.startWithDialog(app, ZoneAlertHelper.class);
		Activity map = Screens.start(shadowOf(app).getNextStartedActivity());
		// Idling runs any work the map posted. The latest dialog must still be the one noted
		// before, and the map stays open.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertFalse(map.isFinishing());
	}
}
