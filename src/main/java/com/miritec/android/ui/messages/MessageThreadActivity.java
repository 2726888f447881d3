/*
 * Shows and sends messages in one thread of a circle, either with a single member or with the
 * whole circle. Every resume runs ThreadTask with no argument: it fetches the circle's threads,
 * picks the matching one with findThread, and stores them all. It then fetches that thread's
 * messages, stores them, marks the thread read, and reads the rows back from MessagingDatabase.
 * The send button runs ThreadTask with the typed text instead, which posts it and keeps the thread
 * id the server returns. mThreadId is shared by these tasks and findThread, and only onPostExecute
 * replaces mRows.
 */
package com.miritec.android.ui.messages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.messaging.MessagingDatabase;
import com.miritec.android.models.gson.Message;
import com.miritec.android.models.gson.MessageThread;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The messages between the user and one member of a circle, or with the whole circle when no
 * member is given, and a field to send a new one.
 */
public class MessageThreadActivity extends AppCompatActivity {
    /**
     * Formatted with the circle id. The task adds "/message" to post and "/" plus the thread id to
     * read a single thread.
     */
    private static final String THREADS_URL = "https://api.example/v3/circles/%s/threads";
    private static final String EXTRA_CIRCLE_ID = "circleId";
    private static final String EXTRA_MEMBER_ID = "memberId";

    private String mCircleId;
    private String mMemberId;
    /**
     * Null until a load finds the thread or a send creates one. While it is null, a send addresses
     * the member by id and no messages are read.
     */
    private String mThreadId;
    /**
     * Backs mAdapter and is changed only in onPostExecute, on the main thread, before the adapter
     * is notified.
     */
    private final List<String> mRows = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    /** Messages with the whole active circle. */
    public static void start(Activity activity) {
        // No member and no keyboard: the thread with the whole active circle.
        start(activity, CircleManager.getInstance(activity).getActiveCircleId(), null, false);
    }

    /** With showKeyboard, the field to write in has the focus and the keyboard is up. */
    public static void start(Activity activity, String circleId, String memberId, boolean showKeyboard) {
        Intent intent = new Intent(activity, MessageThreadActivity.class);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra("showKeyboard", showKeyboard);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_thread);
        mCircleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
        mMemberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mRows);
        ((ListView) findViewById(R.id.message_list)).setAdapter(mAdapter);
        final EditText text = (EditText) findViewById(R.id.message_text);
        // Focusing the field and asking for a visible input state brings the keyboard up when the
        // window shows.
        if (getIntent().getBooleanExtra("showKeyboard", false)) {
            text.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so blank text sends nothing. The field is cleared before the send
                // finishes, and a failed send only shows a toast.
                String message = text.getText().toString().trim();
                if (!TextUtils.isEmpty(message)) {
                    text.setText("");
                    new ThreadTask().execute(message);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back to the screen picks up new messages.
        new ThreadTask().execute();
    }

    /** Sends the message given, if any, then reads the thread back. */
    private class ThreadTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected List<String> doInBackground(String... message) {
            String url = String.format(THREADS_URL, mCircleId);
            MessagingDatabase db = MessagingDatabase.getInstance(getApplicationContext());
            ApiClient gson = ApiClient.getInstance();
            try {
                // With a text argument the task sends; without one it only loads.
                if (message.length > 0) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("text", message[0]);
                    // A known thread is replied to by its id. Otherwise a member thread is started
                    // with receiverIds, a JSON array holding the one member id, e.g. ["m1"]. For
                    // the whole circle, neither field is sent.
                    if (mThreadId != null) {
                        params.put("threadId", mThreadId);
                    } else if (mMemberId != null) {
                        params.put("receiverIds", new JSONArray().put(mMemberId).toString());
                    }
                    JSONObject sent = ApiClient.post(MessageThreadActivity.this, url + "/message", params).json;
                    // Taken from the reply, so later sends go to the same thread.
                    mThreadId = sent.getJSONObject("thread").getString("id");
                    db.saveThread(gson.fromJson(sent.getJSONObject("thread").toString(), MessageThread.class));
                    db.saveSentMessage(gson.fromJson(sent.getJSONObject("message").toString(), Message.class));
                } else {
                    JSONArray threads = ApiClient.get(MessageThreadActivity.this, url).json.optJSONArray("threads");
                    // Stays null when no thread matches yet, and the rows then stay empty.
                    mThreadId = findThread(threads);
                    // Every thread of the circle is stored, not only the matched one.
                    for (int i = 0; threads != null && i < threads.length(); i++) {
                        db.saveThread(gson.fromJson(threads.getJSONObject(i).toString(), MessageThread.class));
                    }
                }
                List<String> rows = new ArrayList<String>();
                if (mThreadId != null) {
                    JSONArray messages = ApiClient.get(MessageThreadActivity.this, url + "/" + mThreadId).json.getJSONArray("messages");
                    for (int i = 0; i < messages.length(); i++) {
                        db.saveMessage(gson.fromJson(messages.getJSONObject(i).toString(), Message.class));
                    }
                    // Marked read only after the fetched messages have been saved.
                    db.markThreadRead(mThreadId);
                    // Rows are read back from the database after saving, each formatted as
                    // "sender: text".
                    Cursor stored = db.getMessages(mThreadId);
                    while (stored != null && stored.moveToNext()) {
                        Message m = new Message(stored);
                        rows.add(m.senderName + ": " + m.text);
                    }
                    if (stored != null) stored.close();
                }
                return rows;
            } catch (Exception e) {
                Logger.error("MessageThreadActivity", "Messages not loaded or sent", e);
                // Any failure, network or JSON, returns null. onPostExecute then shows a toast and
                // keeps the rows already shown.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> rows) {
            if (rows == null) {
                Toast.makeText(MessageThreadActivity.this, R.string.general_communication_error, Toast.LENGTH_LONG).show();
                return;
            }
            // The rows are replaced rather than appended, because each run reads the whole thread.
            mRows.clear();
            mRows.addAll(rows);
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The thread of the user with just the member, or with the whole circle without a member. */
    String findThread(JSONArray threads) throws Exception {
        String userId = UserManager.getInstance(this).getUserId();
        // The circle's member count, which the participants of a whole-circle thread must equal.
        int circleSize = CircleManager.getInstance(this).getCircle(mCircleId).getFamilyMembers().size();
        for (int i = 0; threads != null && i < threads.length(); i++) {
            // A thread's "names" object is keyed by participant id, and only its keys are used.
            JSONObject names = threads.getJSONObject(i).getJSONObject("names");
            List<String> ids = new ArrayList<String>();
            for (Iterator<String> it = names.keys(); it.hasNext(); ) {
                ids.add(it.next());
            }
            // For the whole circle, the thread needs as many participants as the circle has
            // members, e.g. 4 of 4. For one member, it needs exactly two ids: the user's and the
            // member's.
            boolean match = mMemberId == null ? ids.size() == circleSize
                    : ids.size() == 2 && ids.contains(userId) && ids.contains(mMemberId);
            if (match) {
                return threads.getJSONObject(i).getString("id");
            }
        }
        // No match: the first send will create the thread and set mThreadId.
        return null;
    }
}
