package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.LaunchPreferences;
import com.miritec.android.managers.DataChangeManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.ui.account.ExchangeTokenActivity;
import com.miritec.android.services.UserService;
import com.miritec.android.ui.emergencycontacts.HelpAlertActivity;
import com.miritec.android.ui.onboarding.OnboardingIntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start through the manifest's launcher intent, signed out, signed in and with links. */
public class LauncherTest extends ScreensCase {

	@Test
	public void signedOutIntroSignsInToTheMapWithTheCircle() throws Exception {
		UserService.logout(app);
		Activity intro = Screens.launch(Screens.launcher());
		assertTrue(intro instanceof OnboardingIntroActivity);
		((EditText) intro.findViewById(R.id.intro_username)).setText("ann@x.example");
		((EditText) intro.findViewById(R.id.intro_password)).setText("wrong");
		intro.findViewById(R.id.intro_sign_in).performClick();
		TextView error = intro.findViewById(R.id.intro_error);
		waitFor(() -> error.length() > 0);
		((EditText) intro.findViewById(R.id.intro_password)).setText("secret");
		intro.findViewById(R.id.intro_sign_in).performClick();
		waitFor(intro::isFinishing);
		Activity map = Screens.launch(shadowOf(app).getNextStartedActivity());
		assertTrue(map instanceof MainMapActivity);
		assertTrue(Screens.texts(map), Screens.texts(map).contains("Family"));
	}

	@Test
	public void signedInOpensTheMapWithItsMenuAndTheStartupDialogsInOrder() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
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
		for (int title : new int[] {R.string.data_change_title, R.string.location_off_title}) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(map.getString(title), shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
			waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
		}
		assertEquals(map.getString(R.string.circle_prompt_invite_title, "Family"),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		shadowOf(app).clearNextStartedActivities();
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
		assertEquals("com.miritec.android.ui.onboarding.OnboardingAddCircleActivity", front.getClass().getName());

		UserService.logout(app);
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://miritec.example/merge/android/" + server.exchangeTokenFor(uid))));
		Activity exchange = Screens.start(shadowOf(app).getNextStartedActivity());
		assertTrue(exchange instanceof ExchangeTokenActivity);
		waitFor(exchange::isFinishing);
		assertEquals(MainMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(uid, UserManager.getInstance(app).getUserId());

		ShadowLog.clear();
		Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://miritec.example/?utm_source=friend7")));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("referral id friend7 result LOGGED_IN")));
	}

	@Test
	public void refusedTokenLeadsToTheIntroAndRecommenderAndPushLinksOpenTheirScreens() throws Exception {
		UserService.logout(app);
		Activity exchange = Screens.start(new Intent(app, ExchangeTokenActivity.class).putExtra("EXTRA_PATH", "/merge/android/used"));
		waitFor(exchange::isFinishing);
		assertEquals(OnboardingIntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		UserService.signIn(app, "ann@x.example", "secret");
		OnboardingIntroActivity.fetchCircles(app);
		Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://miritec.example/recommender")));
		assertEquals("com.miritec.android.ui.family.ShareRecommenderActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Intent push = Screens.launcher().putExtra("notification", new android.os.Bundle());
		assertTrue(Screens.launch(push) instanceof MainMapActivity);
	}

	@Test
	public void backBeforeTheMapFragmentIsAddedClosesTheMap() throws Exception {
		OnboardingIntroActivity.fetchCircles(app);
		ActivityController<MainMapActivity> map = Robolectric.buildActivity(MainMapActivity.class, MainMapActivity.createIntent(app)).create();
		map.get().onBackPressed();
		assertTrue(map.get().isFinishing());
		map.destroy();
	}
}
