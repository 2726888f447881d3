/*
 * Caches the notification-centre cards of each circle in a local SQLite table and keeps it in step
 * with the server. refreshNotifications replaces a circle's rows with the server's list inside one
 * transaction; send posts a new card and stores the copy the server returns; consume and dismiss
 * change the local row first, broadcast, and only then send the change to the server on the
 * executor, keeping the local change whatever the server answers. Each local change ends in
 * broadcastUpdate for its circle, which listeners use to reload lists and badges. One instance per
 * process holds the application context, so all callers share its database helper.
 */
package com.miritec.android.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritec.android.AppExecutors;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification centre's cards, per circle, kept in notifications.db (columns as
 * Notification(Cursor) reads them) and fetched from the server. Fetches and sends run off the
 * main thread; each change is broadcast as <pkg>.NotificationCenterManager.NOTIFICATION_UPDATE.
 */
public class NotificationCenterManager extends SQLiteOpenHelper {
	private static final String TAG = "NotificationCenterManager";
	private static final String URL = "https://api.example/v3/notifications/circles/%s";
	private static final String CARD_URL = "https://api.example/v3/notifications/%s";
	/**
	 * Created on the first getInstance call with the application context, so no activity is
	 * retained.
	 */
	private static NotificationCenterManager instance;
	private final Context context;

	private NotificationCenterManager(Context context) {
		super(context, "notifications.db", null, 1);
		this.context = context;
	}

	public static synchronized NotificationCenterManager getInstance(Context context) {
		if (instance == null) instance = new NotificationCenterManager(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so store's replace-on-conflict overwrites a card already present
		// instead of duplicating it.
		db.execSQL("CREATE TABLE notification (id TEXT PRIMARY KEY, circleId TEXT, created INTEGER, type TEXT, "
				+ "messageStatus TEXT, relevantUserId TEXT, relevantUserName TEXT, groupUnreadCount INTEGER, extras TEXT)");
	}

	/**
	 * Only version 1 of the schema exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Counts only rows whose status is exactly unread in this circle; consumed cards and other
	 * circles' cards are excluded. A null circle gives 0 without touching the database.
	 */
	public int getUnreadCount(String circleId) {
		if (circleId == null) return 0;
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "notification",
				"circleId = ? AND messageStatus = 'unread'", new String[] { circleId });
	}

	/** The count on the circle's badge: its unread cards. */
	public int getNotificationCount(String circleId) {
		return getUnreadCount(circleId);
	}

	/** Fetches the cards of every circle the member is in. */
	public void refresh(String memberId) {
		// Without loaded circles nothing is fetched; each circle containing the member starts its
		// own background refresh.
		Circles circles = CircleManager.getInstance(context).getCircles();
		if (circles == null) return;
		for (Circle circle : circles) {
			if (circle.hasFamilyMember(memberId)) refreshNotifications(circle.getId());
		}
	}

	/** Replaces the circle's cards with the server's. */
	public void refreshNotifications(final String circleId) {
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ApiResponse response = ApiClient.get(context, String.format(URL, circleId));
					// On a non-success status the stored cards are left as they were.
					if (!HttpStatusUtils.isSuccess(response.statusCode)) return;
					JSONArray cards = response.json.getJSONArray("notifications");
					SQLiteDatabase db = getWritableDatabase();
					// The delete and the reinserts commit together: a JSON error in any card skips
					// setTransactionSuccessful, so endTransaction rolls back and the circle keeps
					// its old rows instead of ending up half filled.
					db.beginTransaction();
					try {
						db.delete("notification", "circleId = ?", new String[] { circleId });
						for (int i = 0; i < cards.length(); i++) {
							store(db, cards.getJSONObject(i));
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// Broadcast only after the commit, so listeners reading the table see the new
					// rows.
					broadcastUpdate(circleId);
				} catch (IOException | JSONException e) {
					Logger.warn(TAG, "Notifications of " + circleId + " not fetched: " + e);
				}
			}
		});
	}

	/** Posts a card made on the device (a nudge) to its circle and keeps the server's copy. */
	public void send(final Notification notification) {
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("type", notification.type);
				params.put("message", notification.extras.message);
				// The message goes both on its own and inside the whole extras object, serialized
				// to JSON by the client's converter.
				params.put("extras", ApiClient.getInstance().toJson(notification.extras));
				params.put("relevantUserId", notification.relevantUserId);
				try {
					ApiResponse response = ApiClient.post(context, String.format(URL, notification.circleId), params);
					if (!HttpStatusUtils.isSuccess(response.statusCode)) return;
					// Stores the server's version of the card, with the id the server gave it,
					// rather than the local object.
					store(getWritableDatabase(), response.json);
					broadcastUpdate(notification.circleId);
				} catch (IOException | JSONException e) {
					Logger.warn(TAG, "Notification not sent: " + e);
				}
			}
		});
	}

	/** Marks the card handled: here at once, then on the server. */
	public void consume(String circleId, final String id) {
		ContentValues values = new ContentValues();
		// The local row changes first so the unread badge drops at once; the server is told
		// afterwards in the background.
		values.put("messageStatus", Notification.MessageStatus.consumed.name());
		getWritableDatabase().update("notification", values, "id = ?", new String[] { id });
		broadcastUpdate(circleId);
		// A failed call is only logged; the card stays consumed on this device.
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("messageStatus", Notification.MessageStatus.consumed.name());
				try {
					ApiClient.put(context, String.format(CARD_URL, id), params);
				} catch (IOException | JSONException e) {
					Logger.warn(TAG, "Notification not consumed: " + e);
				}
			}
		});
	}

	/** Removes the card: here at once, then on the server. */
	public void dismiss(String circleId, final String id) {
		getWritableDatabase().delete("notification", "id = ?", new String[] { id });
		broadcastUpdate(circleId);
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ApiClient.delete(context, String.format(CARD_URL, id));
				} catch (IOException | JSONException e) {
					Logger.warn(TAG, "Notification not removed: " + e);
				}
			}
		});
	}

	/**
	 * Maps one server card to a row. Only id is required: a missing id throws JSONException, while
	 * other missing fields fall back to empty strings, 0, null or "unread". For example
	 * {"id":"n1","circleId":"c1"} stores type "", created 0, status unread and extras null.
	 */
	private static void store(SQLiteDatabase db, JSONObject card) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("id", card.getString("id"));
		values.put("circleId", card.optString("circleId"));
		values.put("created", card.optLong("created"));
		values.put("type", card.optString("type"));
		values.put("messageStatus", card.optString("messageStatus", "unread"));
		values.put("relevantUserId", card.optString("relevantUserId", null));
		values.put("relevantUserName", card.optString("relevantUserName", null));
		values.put("groupUnreadCount", card.optInt("groupUnreadCount"));
		JSONObject extras = card.optJSONObject("extras");
		values.put("extras", extras == null ? null : extras.toString());
		db.insertWithOnConflict("notification", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void broadcastUpdate(String circleId) {
		// The action is prefixed with the package name and the intent limited to this package, so
		// only the app's own receivers get it.
		Intent intent = new Intent(context.getPackageName() + ".NotificationCenterManager.NOTIFICATION_UPDATE");
		intent.setPackage(context.getPackageName());
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		context.sendBroadcast(intent);
	}
}
