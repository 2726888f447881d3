package com.miritec.android.reminders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.network.api.client.ApiClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class RemindersTest extends ServerCase {
    private String bob;
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Before
    public void loadCircle() throws Exception {
        SyncService.syncAdapter = null; // the previous test's adapter holds its Application
        bob = server.addUser("Bob", "Lee", "bob@x.example", "secret");
        server.addMember(cid, bob, false);
        CircleManager.getInstance(context).addCircle(Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json));
    }

    /** Starts the activity that the given one started, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void returnTo(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the services the app started, as the system would (one instance each). */
    private void runServices() throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            }
            services.get(name).withIntent(i).startCommand(0, 1);
        }
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
    }

    private String column(String column, String where) {
        try (Cursor c = context.getContentResolver().query(ReminderContract.CONTENT_URI, new String[] {column}, where, null, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    @Test
    public void createsTimedRepeatingReminderForChosenMembers() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        CreateReminderActivity.startForResult(host, 1);
        CreateReminderActivity create = next(host, CreateReminderActivity.class);
        create.titleEdit.setText("Take out the trash");

        create.findViewById(R.id.time_row).performClick();
        DateTimePickerActivity picker = next(create, DateTimePickerActivity.class);
        picker.findViewById(R.id.start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2040, 0, 15);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        picker.findViewById(R.id.start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        picker.findViewById(R.id.repeat).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        shadowOf(picker).clickMenuItem(R.id.action_save);
        returnTo(create, picker);

        create.findViewById(R.id.members_row).performClick();
        RemindMembersActivity members = next(create, RemindMembersActivity.class);
        ListView list = (ListView) members.findViewById(R.id.members_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (uid.equals(((MemberSelectionAdapter) list.getAdapter()).getItem(i).getId())) {
                list.getAdapter().getView(i, null, list).performClick(); // Ann is not reminded
            }
        }
        shadowOf(members).clickMenuItem(R.id.menu_client_details_edit);
        returnTo(create, members);

        shadowOf(create).clickMenuItem(R.id.action_save);
        assertTrue(create.isFinishing());
        waitFor(() -> server.reminders(cid).size() == 1 && column("serverId", "dirty=0") != null);
        JsonObject saved = server.reminders(cid).get(0).getAsJsonObject();
        Calendar start = Calendar.getInstance();
        start.set(2040, 0, 15, 9, 30, 0);
        assertEquals("Take out the trash", saved.get("title").getAsString());
        assertEquals(2, saved.get("repeatOption").getAsInt());
        assertEquals("[\"" + bob + "\"]", saved.get("usersToRemind").toString());
        assertEquals(start.getTimeInMillis() / 1000, saved.get("startDateTime").getAsLong());
        assertEquals(saved.get("id").getAsString(), column("serverId", "title='Take out the trash'"));
    }
}
