/*
 * Static helpers that the screens call for circle actions. Removing a member asks in a dialog,
 * then deletes on the server in an AsyncTask on the app executor and reports to a
 * BackgroundTaskListener on the main thread. Checking in asks through CheckInDialog, then puts a
 * location, posts a check-in card and reports with a toast. Both network paths turn a non-success
 * status into a failure and catch every exception, so callers see errors only through the listener
 * or the toast.
 */
package com.miritec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Place;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.BackgroundTaskListener;
import com.miritec.android.ui.MainMapActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Circle actions the screens share: open a circle, check in, remove a member, and the network
 * messages.
 */
public class CircleIntents {
	/**
	 * Formatted with the circle id, then the member id.
	 */
	private static final String MEMBER_URL = "https://api.example/v3/circles/%s/members/%s";
	private static final String LOCATIONS_URL = "https://api.example/v3/locations";
	/**
	 * Formatted with the active circle's id; check-in cards are posted here.
	 */
	private static final String NOTIFICATIONS_URL = "https://api.example/v3/notifications/circles/%s";

	/**
	 * Makes the circle the active one and opens the map on it.
	 */
	public static void launch(Context context, String circleId) {
		CircleManager.getInstance(context).switchToCircle(circleId);
		MainMapActivity.start(context);
	}

	public static void showNetworkError(Context context) {
		Toast.makeText(context, R.string.circle_network_error, Toast.LENGTH_LONG).show();
	}

	public static void showOfflineDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.offline_title)
				.setMessage(R.string.offline_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Asks first; the member is then removed from the circle on the server (for the user
	 * themselves: the user leaves it) and the circle is loaded again.
	 */
	public static void showRemoveMemberDialog(final Context context, final Circle circle, final FamilyMember member,
			final BackgroundTaskListener<FamilyMember> listener) {
		// Compared with the signed-in user's id, which picks the leave wording and button over the
		// remove ones.
		boolean self = member.getId().equals(UserManager.getInstance(context).getUserId());
		new AlertDialog.Builder(context)
				.setMessage(self ? context.getString(R.string.leave_circle_confirm, circle.getName())
						: context.getString(R.string.remove_member_confirm, member.getFirstName(), circle.getName()))
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling through this button is reported to the listener; closing the
						// dialog another way reports nothing.
						listener.onBackgroundTaskCancelled();
					}
				})
				.setPositiveButton(self ? R.string.circle_leave : R.string.circle_remove_member, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						remove(context, circle, member, listener);
					}
				})
				.show();
	}

	public static void removeFromCircle(Context context, Circle circle, FamilyMember member,
			BackgroundTaskListener<FamilyMember> listener) {
		// Same as showRemoveMemberDialog: it always asks first.
		showRemoveMemberDialog(context, circle, member, listener);
	}

	private static void remove(final Context context, final Circle circle, final FamilyMember member,
			final BackgroundTaskListener<FamilyMember> listener) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					// Runs on the executor thread, using the circle and member objects captured
					// when the dialog was shown.
					ApiResponse response = ApiClient.delete(context, String.format(MEMBER_URL, circle.getId(), member.getId()));
					if (!HttpStatusUtils.isSuccess(response.statusCode)) {
						// A non-success status becomes an ApiException carrying that status and
						// the server's message.
						return new ApiException(response.statusCode, response.message);
					}
					// Leaving drops the circle from the local store; removing someone else reloads
					// the circle instead.
					if (member.getId().equals(UserManager.getInstance(context).getUserId())) {
						CircleManager.getInstance(context).removeCircle(circle.getId());
					} else {
						UpdateService.updateCircle(context, circle);
					}
					return null;
				} catch (Exception e) {
					// Any failure is returned as the error, including one from the local update
					// after a successful delete.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception error) {
				if (error == null) {
					// onPostExecute runs on the main thread, so listeners may touch views.
					listener.onBackgroundTaskResult(member);
				} else {
					listener.onBackgroundTaskError(error);
				}
			}
		}.executeOnExecutor(AppExecutors.getExecutor());
	}

	/**
	 * Asks to check in: at the given place, or with null where the user is now.
	 */
	public static void showCheckIn(FragmentManager fragmentManager, Place place) {
		// A null place is stored as is and read back as null, which picks the here wording and the
		// last known fix.
		CheckInDialog dialog = new CheckInDialog();
		Bundle args = new Bundle();
		args.putParcelable("place", place);
		dialog.setArguments(args);
		dialog.show(fragmentManager, "CheckInDialog");
	}

	/**
	 * A check-in puts the user's location (the place's, or the last one known) on the server and
	 * tells the active circle with a check-in card.
	 */
	public static class CheckInDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Place place = getArguments().getParcelable("place");
			final Activity activity = getActivity();
			return new AlertDialog.Builder(activity)
					.setTitle(R.string.check_in_title)
					.setMessage(place != null ? getString(R.string.check_in_at, place.getName()) : getString(R.string.check_in_here))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.check_in, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The application context, not the activity, is what the background
							// work and its toasts hold.
							checkIn(activity.getApplicationContext(), place);
						}
					})
					.create();
		}
	}

	private static void checkIn(final Context context, final Place place) {
		// A Place serves as the Location itself, so its own coordinates and accuracy are sent.
		final Location location = place != null ? place : lastLocation(context);
		final String circleId = CircleManager.getInstance(context).getActiveCircleId();
		// Without a fix or an active circle, nothing is sent and only the no-location toast shows.
		if (location == null || circleId == null) {
			Toast.makeText(context, R.string.check_in_no_location, Toast.LENGTH_LONG).show();
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Map<String, String> fix = new HashMap<>();
					fix.put("latitude", String.valueOf(location.getLatitude()));
					fix.put("longitude", String.valueOf(location.getLongitude()));
					fix.put("accuracy", String.valueOf(location.getAccuracy()));
					// Seconds since the epoch, taken from the current time rather than the fix's
					// own time.
					fix.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
					if (place != null) {
						fix.put("name", place.getName());
					}
					// The card is posted only after the location is accepted; a failed put ends
					// the task with false.
					ApiResponse located = ApiClient.put(context, LOCATIONS_URL, fix);
					if (!HttpStatusUtils.isSuccess(located.statusCode)) {
						return false;
					}
					Map<String, String> card = new HashMap<>();
					card.put("type", "ch");
					card.put("message", context.getString(R.string.check_in_message,
							UserManager.getInstance(context).getUser().getFirstName()));
					card.put("relevantUserId", UserManager.getInstance(context).getUserId());
					// The extras go as one JSON string. Without a place, the address and name
					// fields are empty strings.
					card.put("extras", new JSONObject().put("latitude", location.getLatitude())
							.put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy())
							.put("address1", place != null ? place.getAddress1() : "")
							.put("address2", place != null ? place.getAddress2() : "")
							.put("placeName", place != null ? place.getName() : "").toString());
					return HttpStatusUtils.isSuccess(ApiClient.post(context, String.format(NOTIFICATIONS_URL, circleId), card).statusCode);
				} catch (Exception e) {
					// Any exception, from building the JSON or from the requests, ends in the same
					// network error toast as a rejected request.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				Toast.makeText(context, sent ? R.string.checked_in : R.string.circle_network_error, Toast.LENGTH_LONG).show();
			}
		}.executeOnExecutor(AppExecutors.getExecutor());
	}

	private static Location lastLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked, and the newest fix by time wins whatever its
			// accuracy. For example, a network fix from a minute ago beats a GPS fix from an hour
			// ago.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// no location permission: no location
		}
		// Null when no provider has a fix or location permission is missing.
		return best;
	}
}
