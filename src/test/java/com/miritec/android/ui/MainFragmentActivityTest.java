/*
 * Checks MainFragmentActivity hosting ShownFragment with arguments from its intent. While in
 * front, the activity looks up the server's pending invites and opens InvitedToCircleActivity for
 * one, and accepting there joins the circle. Left in the background, it posts a notification
 * instead, and tapping that clears it and opens the invite. The last test taps accept while the
 * server is still held, and checks that the early tap causes no uncaught exception.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.ui.account.InvitedToCircleActivity;
import com.miritec.android.ui.base.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** MainFragmentActivity shows the fragment its intent names and the invites waiting on the server. */
public class MainFragmentActivityTest extends ScreensCase {

	@Test
	public void showsTheNamedFragmentAndTheNewInvites() throws Exception {
		String bob = server.addUser("Bob", "Ray", "bob@x.example", "pw");
		String friends = server.addCircle("Friends", bob);
		server.addPendingInvite(friends, bob, "Ann", "ann@x.example", null);
		Bundle args = new Bundle();
		args.putString("text", "hello");

		MainFragmentActivity host = (MainFragmentActivity) Screens.start(MainFragmentActivity.createIntent(app, ShownFragment.class, args));
		assertTrue(Screens.texts(host).contains("hello"));
		// Invites load asynchronously; peek waits for the started activity without taking it off
		// the queue.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		InvitedToCircleActivity invited = (InvitedToCircleActivity) Screens.start(shadowOf(app).getNextStartedActivity());
		assertTrue(Screens.texts(invited).contains("Bob Ray invited you to join Friends."));

		invited.findViewById(R.id.invite_accept).performClick();
		waitFor(invited::isFinishing);
		// Accepting joins the circle, so CircleManager then knows it by name.
		assertEquals("Friends", CircleManager.getInstance(app).getCircle(friends).getName());
	}

	@Test
	public void anInviteWhileInTheBackgroundIsANotificationWhoseTapClearsItAndOpensTheInvite() throws Exception {
		String bob = server.addUser("Bob", "Ray", "bob@x.example", "pw");
		server.addPendingInvite(server.addCircle("Friends", bob), bob, "Ann", "ann@x.example", null);
		// Paused right after resume, so the invites answer arrives while the activity is not in
		// front.
		org.robolectric.Robolectric.buildActivity(MainFragmentActivity.class,
				MainFragmentActivity.createIntent(app, ShownFragment.class, new Bundle())).create().start().resume().pause(); // left at once
		android.app.NotificationManager notes = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notes).size() == 1);
		Screens.start(shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent()); // the tap
		// Opening the notification's content intent clears the notification and starts the invite
		// screen.
		assertEquals(0, shadowOf(notes).size());
		assertEquals(InvitedToCircleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void acceptTappedBeforeTheInvitesHaveLoadedDoesNotCrash() throws Exception {
		String bob = server.addUser("Bob", "Ray", "bob@x.example", "pw");
		server.addPendingInvite(server.addCircle("Friends", bob), bob, "Ann", "ann@x.example", null);
		Throwable[] crash = {null};
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any thread's uncaught exception is stored in the one-slot array rather than lost; the
		// earlier handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			InvitedToCircleActivity invited;
			synchronized (server) { // the server has not answered the load yet
				invited = (InvitedToCircleActivity) Screens.start(InvitedToCircleActivity.createIntent(app, null, false));
				invited.findViewById(R.id.invite_accept).performClick();
			}
			// Done when a crash is recorded, or when the invite text is shown and no dialog is
			// still showing; either way no crash may have been caught.
			waitFor(() -> crash[0] != null || Screens.texts(invited).contains("Bob Ray invited you to join Friends.")
					&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
