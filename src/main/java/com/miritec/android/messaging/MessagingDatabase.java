/*
 * Keeps the app's local message store in one SQLite database of four tables: threads per circle,
 * thread participants with display names, messages with their status flags and optional location,
 * and read receipts per message. Writers insert or merge server and locally sent messages, flip
 * flags in bulk (dismissed, read, deleted, first) and prune old rows. Readers return cursors of
 * thread summaries, message lists and unread counts. Queries join messages to thread_participant
 * on sender and thread, so a message appears in those cursors only if its sender has a participant
 * row in that thread.
 */
package com.miritec.android.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Message;
import com.miritec.android.models.gson.MessageReadReceipt;
import com.miritec.android.models.gson.MessageThread;
import com.miritec.android.models.gson.MessageThread.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Single shared helper; callers reach it through getInstance, and most methods open the database
 * themselves via getWritableDatabase or getReadableDatabase.
 */
public class MessagingDatabase extends SQLiteOpenHelper {
	/**
	 * Volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile MessagingDatabase instance;
	/**
	 * Kept from the first getInstance call; used to delete the old database file and to reach
	 * UserManager and CircleManager for the logged-in user.
	 */
	private final Context context;

	private static final String DATABASE_NAME = "messaging.db";
	/**
	 * onUpgrade does nothing, so raising this number would run no schema change.
	 */
	private static final int DATABASE_VERSION = 1;

	private MessagingDatabase(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists. The context passed
	 * on later calls is ignored.
	 */
	public static MessagingDatabase getInstance(final Context context) {
		if (instance == null) {
			synchronized (MessagingDatabase.class) {
				if (instance == null) {
					instance = new MessagingDatabase(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Runs four separate deletes with no transaction, so a failure partway leaves the earlier
	 * tables emptied.
	 */
	public void clearAll() {
		final SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM thread");
		db.execSQL("DELETE FROM thread_participant");
		db.execSQL("DELETE FROM message");
		db.execSQL("DELETE FROM message_participant");
	}

	/**
	 * Called by SQLiteOpenHelper only when messaging.db does not yet exist, so the old chat.db
	 * file is removed once, on first creation.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// remove old chat db
		context.deleteDatabase("chat.db");
		createTables(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// UNUSED
	}

	/**
	 * Every statement uses IF NOT EXISTS, so calling this on an existing database leaves data
	 * intact. The UNIQUE pairs on thread_participant and message_participant are what make the
	 * ignore-on-conflict inserts elsewhere drop duplicates.
	 */
	public void createTables(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS thread ("
				+ "_id TEXT NOT NULL PRIMARY KEY, "
				+ "circle_id TEXT NOT NULL)");
		db.execSQL("CREATE INDEX IF NOT EXISTS t_circleid_index ON thread (circle_id)");
		db.execSQL("CREATE TABLE IF NOT EXISTS thread_participant ("
				+ "thread_id TEXT NOT NULL, participant_id TEXT NOT NULL, "
				+ "participant_name TEXT NOT NULL, UNIQUE(thread_id, participant_id))");
		db.execSQL("CREATE INDEX IF NOT EXISTS tp_threadid_participantid_index ON thread_participant (thread_id, participant_id)");
		db.execSQL("CREATE TABLE IF NOT EXISTS message ("
				+ "_id TEXT NOT NULL PRIMARY KEY, client_id TEXT, thread_id TEXT NOT NULL, sender_id TEXT NOT NULL, "
				+ "type TEXT NOT NULL, content TEXT NOT NULL, created_at INTEGER NOT NULL, "
				+ "failed_to_send INTEGER DEFAULT 0, sent INTEGER DEFAULT 0, "
				+ "dismissed INTEGER DEFAULT 0, read INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, first INTEGER DEFAULT 0, "
				+ "has_location INTEGER DEFAULT 0, location_latitude INTEGER, location_longitude INTEGER DEFAULT NULL, location_timestamp INTEGER DEFAULT NULL, location_accuracy INTEGER DEFAULT NULL, location_address1 TEXT DEFAULT NULL, location_address2 TEXT DEFAULT NULL)");
		db.execSQL("CREATE INDEX IF NOT EXISTS m_threadid_deleted_index ON message (thread_id, deleted)");
		db.execSQL("CREATE INDEX IF NOT EXISTS m_createdat_index ON message (created_at)");
		db.execSQL("CREATE TABLE IF NOT EXISTS message_participant ("
				+ "message_id TEXT NOT NULL, participant_id TEXT NOT NULL, "
				+ "timestamp INTEGER DEFAULT NULL, UNIQUE(message_id, participant_id))");
		db.execSQL("CREATE INDEX IF NOT EXISTS mp_messageid_index ON message_participant (message_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS mp_timestamp_index ON message_participant (timestamp)");
	}

	/**
	 * Marks as dismissed the given message and every message in its thread ordered at or before it
	 * by (created_at, rowid). Example: target has created_at 100 and rowid 7; rows with created_at
	 * 99, or created_at 100 and rowid up to 7, are marked. An unknown id changes nothing. The
	 * caller supplies db so several calls can share one transaction.
	 */
	public void dismissMessagesUpTo(final SQLiteDatabase db,
			final String messageId) {
		final Cursor cursor = db.query("message", new String[] { "rowid",
				"thread_id", "created_at" }, "_id = ?",
				new String[] { messageId }, null, null, null);
		if (cursor.moveToFirst()) {
			final ContentValues updateValues = new ContentValues();
			updateValues.put("dismissed", 1);
			final long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
			final String threadId = cursor.getString(cursor
					.getColumnIndex("thread_id"));
			final long createdAt = cursor.getLong(cursor
					.getColumnIndex("created_at"));
			// Values are read into locals before closing, since the cursor cannot be used after
			// close.
			cursor.close();
			db.update(
					"message",
					updateValues,
					"thread_id = ? AND (created_at < ? OR (created_at = ? AND rowid <= ?))",
					new String[] { threadId, String.valueOf(createdAt),
							String.valueOf(createdAt), String.valueOf(rowId) });
		} else {
			cursor.close();
		}
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing when the (thread_id, participant_id)
	 * pair already exists, so a repeated participant keeps its first name.
	 */
	public void insertParticipant(final SQLiteDatabase db,
			final String threadId, final String participantId,
			final String participantName) {
		final ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("participant_id", participantId);
		values.put("participant_name", participantName);
		db.insert("thread_participant", null, values);
	}

	/**
	 * Full row for inserts. When location is null only has_location = 0 is written and the
	 * location columns keep their NULL defaults.
	 */
	private ContentValues createMessageValues(final Message message) {
		final ContentValues values = new ContentValues();
		values.put("_id", message.id);
		values.put("client_id", message.clientId);
		values.put("thread_id", message.threadId);
		values.put("sender_id", message.senderId);
		values.put("type", message.type.name());
		values.put("content", message.text);
		values.put("created_at", message.timestamp);
		values.put("failed_to_send", message.failedToSend);
		values.put("sent", message.sent);
		values.put("read", message.read);
		values.put("deleted", message.deleted);
		values.put("first", message.first);
		if (message.location == null) {
			values.put("has_location", 0);
		} else {
			values.put("has_location", 1);
			values.put("location_latitude", message.location.latitude);
			values.put("location_longitude", message.location.longitude);
			values.put("location_timestamp", message.location.timestamp);
			values.put("location_accuracy", message.location.accuracy);
			values.put("location_address1", message.location.address1);
			values.put("location_address2", message.location.address2);
		}
		return values;
	}

	/**
	 * Partial row for updates: the four boolean flags are written only when true, so an update can
	 * set them but never clear one already stored. Location is written only when present, and _id
	 * is set to message.id, which lets saveMessage rename a row.
	 */
	private ContentValues createMessageUpdateValues(final Message message) {
		final ContentValues values = new ContentValues();
		values.put("_id", message.id);
		values.put("thread_id", message.threadId);
		values.put("created_at", message.timestamp);
		values.put("failed_to_send", message.failedToSend);
		if (message.location != null) {
			values.put("has_location", 1);
			values.put("location_latitude", message.location.latitude);
			values.put("location_longitude", message.location.longitude);
			values.put("location_timestamp", message.location.timestamp);
			values.put("location_accuracy", message.location.accuracy);
			values.put("location_address1", message.location.address1);
			values.put("location_address2", message.location.address2);
		}

		if (message.sent) {
			values.put("sent", message.sent);
		}
		if (message.read) {
			values.put("read", message.read);
		}
		if (message.deleted) {
			values.put("deleted", message.deleted);
		}
		if (message.first) {
			values.put("first", message.first);
		}
		return values;
	}

	/**
	 * Returns true if the message was merged into an existing row or inserted as new; false when
	 * both were skipped.
	 */
	public boolean saveMessage(final Message message) {
		boolean messageSaved = false;
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			boolean existed = false;

			// Only messages sent by the logged-in user with a non-empty clientId try the merge
			// path first.
			final String loggedInUserId = UserManager.getInstance(context).getUserId();
			if (loggedInUserId.equals(message.senderId)
					&& !TextUtils.isEmpty(message.clientId)) {
				final ContentValues values = createMessageUpdateValues(message);
				// Both placeholders take clientId, so this matches only a row whose _id and
				// client_id both equal the client id; the update then replaces its _id with
				// message.id.
				final String where = "_id = ? AND client_id = ?";
				final String[] whereArgs = new String[] { message.clientId,
						message.clientId };
				// With CONFLICT_IGNORE a clash on the new _id skips the update and returns 0,
				// which falls through to the insert below.
				existed = 1 == db.updateWithOnConflict("message", values,
						where, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
			}
			long newId = -1;
			if (!existed) {
				// Returns -1 when a row with this _id already exists, so a message received twice
				// is stored once and reported as not saved.
				newId = db
						.insertWithOnConflict("message", null,
								createMessageValues(message),
								SQLiteDatabase.CONFLICT_IGNORE);
			}

			messageSaved = existed || -1 != newId;
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return messageSaved;
	}

	/**
	 * Returns the id of a thread in the circle whose participants include every given id and
	 * number exactly one more than the map holds, or null if none is found or the map is empty.
	 * Example: keys {a, b} add two EXISTS clauses, bind [circleId, a, b] and require count = 3, so
	 * a thread of a, b and one other person matches. Ids are bound as arguments; only placeholders
	 * and the count are concatenated.
	 */
	public String findThreadId(final String circleId,
			final HashMap<String, Participant> participants) {
		String threadId = null;
		if (participants != null && participants.size() > 0) {
			String participantsSubQuery = "";
			final ArrayList<String> queryArgs = new ArrayList<String>();
			queryArgs.add(circleId);
			for (final String participantId : participants.keySet()) {
				participantsSubQuery += "AND EXISTS (SELECT 1 FROM thread_participant WHERE thread_id = t._id AND participant_id = ?) ";
				queryArgs.add(participantId);
			}
			// find a thread in the circle that has all of the given participants
			final Cursor threadCursor = getReadableDatabase().rawQuery(
					"SELECT _id, COUNT(1) AS count FROM thread t "
							+ "JOIN thread_participant ON t._id = thread_id "
							+ "WHERE t.circle_id = ? " + participantsSubQuery
							+ " " + "GROUP BY t." + "_id" + " "
							+ "HAVING count = " + (1 + participants.size()) + " "
							+ "LIMIT 1", queryArgs.toArray(new String[queryArgs.size()]));
			try {
				if (threadCursor.moveToFirst()) {
					threadId = threadCursor.getString(threadCursor
							.getColumnIndex("_id"));
				}
			} finally {
				threadCursor.close();
			}
		}
		return threadId;
	}

	/**
	 * Returns false when the thread row already exists or any other SQLiteException occurs; then
	 * the whole transaction, participants included, is rolled back. Other exceptions propagate.
	 */
	public boolean saveThread(final MessageThread thread) {
		boolean threadSaved = true;
		final ContentValues values = new ContentValues();
		values.put("_id", thread.id);
		values.put("circle_id", thread.circleId);

		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Throws on a duplicate _id, which skips the participants and message and lands in the
			// catch.
			db.insertOrThrow("thread", null, values);
			if (thread.names != null && thread.names.size() > 0) {
				final String loggedInUserId = UserManager.getInstance(context).getUserId();
				// make sure the current user is in the names
				if (!thread.names.containsKey(loggedInUserId)) {
					final FamilyMember me = CircleManager
							.getInstance(context).getFamilyMember(loggedInUserId);
					thread.names.put(
							loggedInUserId,
							me != null ? new Participant(me.firstName) : new Participant(""));
				}
				for (final Map.Entry<String, Participant> entry : thread.names
						.entrySet()) {
					insertParticipant(db, thread.id, entry.getKey(),
							entry.getValue().name);
				}
			}
			if (thread.message != null) {
				// saveMessage opens a nested transaction on the same connection, so the message is
				// kept only if this outer transaction commits.
				saveMessage(thread.message);
			}
			db.setTransactionSuccessful();
		} catch (final SQLiteException e) {
			threadSaved = false;
		} finally {
			db.endTransaction();
		}
		return threadSaved;
	}

	/**
	 * Like saveMessage, but the merge matches on client_id alone and the result is not reported.
	 */
	public void saveSentMessage(final Message message) {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			boolean existed = false;
			final String loggedInUserId = UserManager.getInstance(context).getUserId();
			if (loggedInUserId.equals(message.senderId)
					&& !TextUtils.isEmpty(message.clientId)) {
				final ContentValues values = createMessageUpdateValues(message);
				existed = 1 == db.updateWithOnConflict("message", values,
						"client_id = ?",
						new String[] { message.clientId },
						SQLiteDatabase.CONFLICT_IGNORE);
			}
			if (!existed) {
				db.insertWithOnConflict("message", null,
						createMessageValues(message),
						SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs outside a transaction; the effect is the same ranged dismissal as in dismissMessages.
	 */
	public void dismissMessage(final String messageId) {
		final SQLiteDatabase db = getWritableDatabase();
		dismissMessagesUpTo(db, messageId);
	}

	/**
	 * One transaction for the whole list, so either every listed range is dismissed or none is.
	 */
	public void dismissMessages(final ArrayList<String> messageIds) {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (final String messageId : messageIds) {
				dismissMessagesUpTo(db, messageId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Matches on message.id, and the values set _id to that same id, so the key stays unchanged.
	 */
	public void updateMessage(final Message message) {
		final SQLiteDatabase db = getWritableDatabase();
		final ContentValues values = createMessageUpdateValues(message);
		db.update("message", values, "_id = ?", new String[] { message.id });
	}

	/**
	 * An empty or null circle id changes nothing; otherwise every message in each of the circle's
	 * threads is marked dismissed.
	 */
	public void dismissCircleMessages(final String circleId) {
		if (!TextUtils.isEmpty(circleId)) {
			final SQLiteDatabase db = getWritableDatabase();
			db.execSQL(
					"UPDATE message SET dismissed = 1 WHERE thread_id IN (SELECT _id FROM thread WHERE circle_id = ?)",
					new String[] { circleId });
		}
	}

	/**
	 * Flags the oldest message of the thread, ties broken by rowid, whether or not it is deleted.
	 * No existing first flag is cleared.
	 */
	public void markFirstMessage(final String threadId) {
		final SQLiteDatabase db = getWritableDatabase();
		db.execSQL(
				"UPDATE message SET first = 1 "
						+ "WHERE _id = (SELECT _id FROM message WHERE thread_id = ? "
						+ "ORDER BY created_at ASC, rowid ASC LIMIT 1)",
				new String[] { threadId });
	}

	/**
	 * Removes read receipts whose timestamp is earlier than the current time in seconds minus one
	 * day, except those for the newest message of some thread, which the seen-by columns in
	 * getMessages use.
	 */
	public void deleteOrphanParticipants() {
		final SQLiteDatabase db = getWritableDatabase();
		db.execSQL(
				"DELETE FROM message_participant "
						+ "WHERE timestamp < strftime('%s', 'now', '-1 day') "
						+ "AND message_id "
						+ "NOT IN (SELECT (SELECT _id FROM message m WHERE m.thread_id = t._id ORDER BY m.created_at DESC LIMIT 1)"
						+ "FROM thread t)");
	}

	/**
	 * Duplicate (message_id, participant_id) pairs are ignored and yield -1, which skips pruning.
	 */
	public void insertReadReceipt(final MessageReadReceipt readReceipt) {
		final ContentValues values = new ContentValues();
		values.put("message_id", readReceipt.messageId);
		values.put("participant_id", readReceipt.userId);
		values.put("timestamp", readReceipt.timestamp);
		final long rowId = getWritableDatabase().insertWithOnConflict(
				"message_participant", null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
		// every 100th row, prune old read receipts
		if (rowId != -1 && rowId % 100 == 0) {
			deleteOrphanParticipants();
		}
	}

	/**
	 * Sets read on every message of the thread, deleted ones included.
	 */
	public void markThreadRead(final String threadId) {
		final ContentValues values = new ContentValues();
		values.put("read", 1);
		getWritableDatabase().update("message", values, "thread_id = ?",
				new String[] { threadId });
	}

	/**
	 * Soft delete: the row stays and readers filter on deleted = 0.
	 */
	public void deleteMessage(final String messageId) {
		final ContentValues values = new ContentValues();
		values.put("deleted", true);
		getWritableDatabase().update("message", values, "_id = ?",
				new String[] { messageId });
	}

	/**
	 * Soft-deletes all messages of the thread in one update.
	 */
	public void deleteThreadMessages(final String threadId) {
		final ContentValues values = new ContentValues();
		values.put("deleted", true);
		getWritableDatabase().update("message", values, "thread_id = ?",
				new String[] { threadId });
	}

	/**
	 * Removes rows outright, only those strictly older than createdAt; a message at exactly
	 * createdAt stays.
	 */
	public void deleteThreadMessagesBefore(final String threadId,
			final long createdAt) {
		getWritableDatabase().delete("message",
				"thread_id = ? AND created_at < ?",
				new String[] { threadId, String.valueOf(createdAt) });
	}

	/**
	 * For each thread holding more than 11 rows, deleted ones included, removes read messages
	 * older than the 51st newest created_at (offset 50). Example: 60 messages, so read messages
	 * older than the 51st newest go; with 30 messages the subquery yields NULL, the comparison is
	 * never true and nothing is deleted.
	 */
	public void trimOldMessages() {
		final SQLiteDatabase db = getWritableDatabase();
		final Cursor cursor = db.rawQuery(
				"SELECT thread_id, COUNT(1) FROM message GROUP BY thread_id",
				null);
		while (cursor.moveToNext()) {
			final String threadId = cursor.getString(0);
			final int messageCount = cursor.getInt(1);
			if (messageCount > 11) {
				db.execSQL(
						"DELETE FROM message WHERE thread_id = ? AND read = 1 AND created_at < "
								+ "(SELECT created_at FROM message WHERE thread_id = ? "
								+ "ORDER BY created_at DESC LIMIT ?, 1)",
						new String[] { threadId, threadId,
								String.valueOf(50) });
			}
		}
		cursor.close();
	}

	/**
	 * Returns null for an empty circle id. One row per thread that has an undeleted message; with
	 * a single MAX aggregate, SQLite takes the bare m columns from the row with the largest
	 * created_at, so they describe the newest message. concatenated_participants joins "id:name"
	 * pairs of everyone but the logged-in user with commas. Arguments follow placeholder order:
	 * user id, then circle id.
	 */
	public Cursor getThreads(final String circleId) {
		Cursor cursor = null;
		if (!TextUtils.isEmpty(circleId)) {
			final String loggedInUserId = UserManager.getInstance(context).getUserId();
			cursor = getReadableDatabase()
					.rawQuery(
							"SELECT t._id, t.circle_id, "
									+ "m._id AS last_message_id, m.sender_id AS last_message_sender_id, "
									+ "tp.participant_name AS last_message_sender_name, "
									+ "m.content AS last_message_content, "
									+ "m.failed_to_send AS last_message_failed_to_send, "
									+ "m.read AS last_message_read, "
									+ "MAX(m.created_at) AS last_message_sent_at, "
									+ "(SELECT GROUP_CONCAT(participant_id || ':' || participant_name) "
									+ "FROM thread_participant tp2 WHERE tp2.thread_id = t._id "
									+ "AND tp2.participant_id != ? "
									+ "GROUP BY tp2.thread_id) AS concatenated_participants FROM thread t "
									+ "JOIN message m ON t._id = m.thread_id AND m.deleted = 0 "
									+ "JOIN thread_participant tp ON tp.participant_id = m.sender_id "
									+ "AND tp.thread_id = m.thread_id "
									+ "WHERE t.circle_id = ? GROUP BY t._id "
									+ "ORDER BY last_message_sent_at DESC",
							new String[] { loggedInUserId, circleId });
		}
		return cursor;
	}

	/**
	 * Same columns as getThreads, limited to messages that are unread, undismissed, undeleted and
	 * newer than the thread's latest read message (0 when none is read); the last_message columns
	 * describe the newest such message. Unlike getThreads, an empty circle id still runs the
	 * query.
	 */
	public Cursor getUnreadThreads(final String circleId) {
		final String loggedInUserId = UserManager.getInstance(context).getUserId();
		final Cursor cursor = getReadableDatabase()
				.rawQuery(
						"SELECT t._id, t.circle_id, "
								+ "m._id AS last_message_id, m.sender_id AS last_message_sender_id, "
								+ "tp.participant_name AS last_message_sender_name, "
								+ "m.content AS last_message_content, "
								+ "m.failed_to_send AS last_message_failed_to_send, "
								+ "m.read AS last_message_read, "
								+ "MAX(m.created_at) AS last_message_sent_at, "
								+ "(SELECT GROUP_CONCAT(participant_id || ':' || participant_name) "
								+ "FROM thread_participant tp2 WHERE tp2.thread_id = t._id "
								+ "AND tp2.participant_id != ? "
								+ "GROUP BY tp2.thread_id) AS concatenated_participants FROM thread t "
								+ "JOIN message m ON t._id = m.thread_id AND m.deleted = 0 "
								+ "JOIN thread_participant tp ON tp.participant_id = m.sender_id "
								+ "AND tp.thread_id = m.thread_id "
								+ "WHERE t.circle_id = ? AND m.read = 0 AND m.dismissed = 0 AND m.created_at > "
								+ "IFNULL((SELECT m2.created_at "
								+ "FROM message m2 "
								+ "WHERE m2.thread_id = t._id AND m2.read = 1 ORDER BY m2.created_at DESC LIMIT 1), 0) "
								+ "GROUP BY t._id "
								+ "ORDER BY last_message_sent_at DESC",
						new String[] { loggedInUserId, circleId });
		return cursor;
	}

	/**
	 * Returns null when the thread has no undeleted message. Messages come oldest first; the two
	 * seen-by columns are filled only on the row for the newest message and are NULL elsewhere.
	 * seen_by_timestamp takes a single receipt's timestamp from that message, not the latest one.
	 * Arguments follow placeholder order: last id twice, then thread id.
	 */
	public Cursor getMessages(String threadId) {
		Cursor cursor = null;
		final String lastMessageId = getLastMessageId(threadId);
		if (!TextUtils.isEmpty(lastMessageId)) {
			cursor = getReadableDatabase()
					.rawQuery(
							"SELECT "
									+ "m._id, m.thread_id, m.sender_id, tp.participant_name AS sender_name, "
									+ "m.type, m.content, m.created_at, m.failed_to_send, "
									+ "m.sent, m.read, m.deleted, m.first, m.has_location, m.location_latitude, m.location_longitude, m.location_timestamp, m.location_accuracy, m.location_address1, m.location_address2, "
									+ "(CASE WHEN m._id  = ? THEN (SELECT GROUP_CONCAT(mp.participant_id) FROM message_participant mp WHERE mp.message_id = m._id) ELSE NULL END) AS seen_by_concatenated_participants, "
									+ "(CASE WHEN m._id  = ? THEN (SELECT mp.timestamp FROM message_participant mp WHERE mp.message_id = m._id) ELSE NULL END) AS seen_by_timestamp "
									+ "FROM message m "
									+ "JOIN thread_participant tp "
									+ "ON tp.participant_id = m.sender_id AND tp.thread_id = m.thread_id "
									+ "WHERE m.thread_id = ? AND m.deleted = 0 "
									+ "ORDER BY m.created_at ASC, m.rowid ASC",
							new String[] { lastMessageId, lastMessageId,
									threadId });
		}
		return cursor;
	}

	/**
	 * Newest first, with the same unread rule as getUnreadThreads. It omits location columns and
	 * returns NULL seen-by columns so it exposes the same seen-by names as getMessages.
	 */
	public Cursor getUnreadMessages(final String threadId) {
		final Cursor cursor = getReadableDatabase()
				.rawQuery(
						"SELECT "
								+ "m._id, m.thread_id, m.sender_id, tp.participant_name AS sender_name, "
								+ "m.type, m.content, m.created_at, m.failed_to_send, "
								+ "m.sent, m.read, m.deleted, m.first, "
								+ "NULL AS seen_by_concatenated_participants, "
								+ "NULL AS seen_by_timestamp "
								+ "FROM message m "
								+ "JOIN thread_participant tp "
								+ "ON tp.participant_id = m.sender_id AND tp.thread_id = m.thread_id "
								+ "WHERE m.thread_id = ? AND m.read = 0 AND m.dismissed = 0 AND m.deleted = 0 AND m.created_at > "
								+ "IFNULL((SELECT m2.created_at "
								+ "FROM message m2 "
								+ "WHERE m2.thread_id = ? AND m2.read = 1 ORDER BY m2.created_at DESC LIMIT 1), 0) "
								+ "ORDER BY m.created_at DESC, m.rowid DESC",
						new String[] { threadId, threadId });
		return cursor;
	}

	/**
	 * Newest undeleted message, ties on created_at broken by the higher rowid; null if none.
	 */
	public String getLastMessageId(final String threadId) {
		String messageId = null;
		final Cursor cursor = getReadableDatabase().query("message",
				new String[] { "_id" }, "thread_id = ? AND deleted = 0",
				new String[] { threadId }, null, null,
				"created_at DESC, rowid DESC", "1");
		try {
			if (cursor.moveToFirst()) {
				messageId = Message.getId(cursor);
			}
		} finally {
			cursor.close();
		}
		return messageId;
	}

	/**
	 * Returns null when the thread is unknown.
	 */
	public String getThreadCircleId(final String threadId) {
		String circleId = null;
		final Cursor cursor = getReadableDatabase().query("thread",
				new String[] { "circle_id" }, "_id = ?",
				new String[] { threadId }, null, null, null, "1");
		try {
			if (cursor.moveToFirst()) {
				circleId = cursor.getString(cursor.getColumnIndex("circle_id"));
			}
		} finally {
			cursor.close();
		}
		return circleId;
	}

	/**
	 * Same ordering as getLastMessageId; 0 when the thread has no undeleted message.
	 */
	public long getLastMessageTime(final String threadId) {
		long lastMessageTime = 0;
		final Cursor cursor = getReadableDatabase().query("message",
				new String[] { "created_at" }, "thread_id = ? AND deleted = 0",
				new String[] { threadId }, null, null,
				"created_at DESC, rowid DESC", "1");
		try {
			if (cursor.moveToFirst()) {
				lastMessageTime = Message.getCreatedAt(cursor);
			}
		} finally {
			cursor.close();
		}
		return lastMessageTime;
	}

	/**
	 * Newest read-receipt timestamp across all messages of the thread, deleted ones included; 0
	 * when none exist.
	 */
	public long getLastSeenTimestamp(final String threadId) {
		long timestamp = 0;
		final Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT timestamp FROM message_participant mp "
						+ "JOIN message m "
						+ "ON m._id = mp.message_id WHERE m.thread_id = ? "
						+ "ORDER BY timestamp DESC LIMIT 1",
				new String[] { threadId });
		try {
			if (cursor.moveToFirst()) {
				timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			}
		} finally {
			cursor.close();
		}
		return timestamp;
	}

	/**
	 * Unread rule as in getUnreadThreads, but dismissed messages still count. COUNT always yields
	 * one row, so reading column 0 after moveToFirst is valid even with no matches.
	 */
	public int getUnreadMessageCount(final String circleId) {
		int unreadMessageCount = 0;
		final Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT COUNT(1) FROM message m "
						+ "JOIN thread t ON t._id = m.thread_id "
						+ "WHERE t.circle_id = ? AND m.read = 0 AND m.deleted = 0 AND m.created_at > "
						+ "IFNULL((SELECT m2.created_at "
						+ "FROM message m2 "
						+ "WHERE m2.thread_id = t._id AND m2.read = 1 ORDER BY m2.created_at DESC LIMIT 1), 0)",
				new String[] { circleId });
		cursor.moveToFirst();
		try {
			unreadMessageCount = cursor.getInt(0);
		} finally {
			cursor.close();
		}
		return unreadMessageCount;
	}

	/**
	 * Same count as getUnreadMessageCount but excluding dismissed messages.
	 */
	public int getUnreadCircleCount(final String circleId) {
		int unreadCircleCount = 0;
		final Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT COUNT(1) FROM message m "
						+ "JOIN thread t ON t._id = m.thread_id "
						+ "WHERE t.circle_id = ? AND m.read = 0 AND m.dismissed = 0 AND m.deleted = 0 AND m.created_at > "
						+ "IFNULL((SELECT m2.created_at "
						+ "FROM message m2 "
						+ "WHERE m2.thread_id = t._id AND m2.read = 1 ORDER BY m2.created_at DESC LIMIT 1), 0)",
				new String[] { circleId });
		cursor.moveToFirst();
		try {
			unreadCircleCount = cursor.getInt(0);
		} finally {
			cursor.close();
		}
		return unreadCircleCount;
	}
}
