/*
 * Checks the messaging database and the app's content providers on local storage alone. The first
 * test saves a thread holding one message from Bob, then reads both back through the thread and
 * message cursors. The second test writes a setting through the preference helper and reads it
 * through the settings provider. It then inserts, reads and deletes one row in each of two request
 * providers.
 */
package com.miritec.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.miritec.android.models.gson.Message;
import com.miritec.android.models.gson.MessageThread;
import com.miritec.android.models.gson.MessageThread.Participant;
import com.miritec.android.services.ServerTestBase;
import com.miritec.android.utils.ParticipantMap;

import org.junit.Test;

public class MessagingDatabaseTest extends ServerTestBase {

	@Test
	public void savesAndReadsBackThreadAndMessage() {
		ParticipantMap<String, Participant> names = new ParticipantMap<String, Participant>();
		names.put("bob", new Participant("Bob"));
		MessageThread thread = new MessageThread("t1", cid, names);
		thread.message = new Message();
		thread.message.id = "m1";
		thread.message.threadId = "t1";
		thread.message.senderId = "bob";
		thread.message.type = Message.Type.TEXT;
		thread.message.text = "Hi Ann";
		thread.message.timestamp = 100;
		MessagingDatabase db = MessagingDatabase.getInstance(app);
		// Ann's own member isn't loaded: she still joins the thread.
		assertTrue(db.saveThread(thread));

		// Threads are looked up by circle id, so the thread must have been saved under cid; column
		// 0 holds the thread id.
		Cursor threads = db.getThreads(cid);
		assertTrue(threads.moveToFirst());
		assertEquals("t1", threads.getString(0));
		Cursor messages = db.getMessages("t1");
		assertTrue(messages.moveToFirst());
		// The Message constructor that takes a cursor reads the row the cursor points at, here the
		// first one.
		assertEquals("Hi Ann", new Message(messages).text);
	}

	@Test
	public void providersAnswerTheirUris() {
		ContentResolver resolver = app.getContentResolver();
		// The value 5 is read back at column 1 of the settings cursor.
		PreferenceHelper.putInt(app, "frequency", 5);
		Cursor setting = resolver.query(Uri.parse("content://com.miritec.android.settings/frequency"), null, null, null, null);
		assertTrue(setting.moveToFirst());
		assertEquals(5, setting.getInt(1));

		// Both request providers take the same circle_id and data columns, so one loop covers
		// them.
		for (String name : new String[] { "geofencerequests", "historyrequests" }) {
			ContentValues values = new ContentValues();
			values.put("circle_id", cid);
			values.put("data", "{}");
			// insert returns the new row's uri, which is then queried and deleted; delete must
			// report exactly one row.
			Uri row = resolver.insert(Uri.parse("content://com.miritec.android." + name + "/requests"), values);
			Cursor cursor = resolver.query(row, null, null, null, null);
			assertTrue(cursor.moveToFirst());
			assertEquals(cid, cursor.getString(cursor.getColumnIndex("circle_id")));
			assertEquals(1, resolver.delete(row, null, null));
		}
	}
}
