/*
 * Lets the user compose a new reminder and submit it for creation. onCreate takes the current
 * circle and resets the repeat option to never. It then loads that circle's family members and
 * preselects every non-null one. The save menu item drives saveReminder, which validates the title
 * and requires a start time or a location. It then gathers the selected member ids and packs
 * title, start time in seconds, repeat option, location, user ids and the device time zone id into
 * a ReminderData for CreateReminderTask. The working state (titleEdit, startTime, location,
 * repeatOption, usersToRemind, familyMembers, canSave) is inherited from ReminderBaseActivity.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.ReminderData;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;

import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateReminderActivity extends ReminderBaseActivity
{
	public static void startAsNew(Activity activity)
	{
		Intent intent = new Intent(activity, CreateReminderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent upIntent = ParentIntents.createUpIntent(activity);
        // TaskStackBuilder starts the up intent and this screen together, so the parent screen
        // sits beneath this one in the back stack.
        TaskStackBuilder.create(activity).addNextIntent(upIntent).addNextIntent(intent).startActivities();
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	/**
	 * Plain start for a result; unlike startAsNew no back stack is built, so back returns to the
	 * calling activity.
	 */
	public static void startForResult(Activity activity, int requestCode)
	{
		Intent intent = new Intent(activity, CreateReminderActivity.class);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_save, menu);
		MenuItem item = menu.findItem(R.id.action_save);
		item.setTitle(R.string.iphone_dialog_btn_save);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case R.id.action_save:
				saveReminder();
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_save);
		// The save item follows the inherited canSave flag each time the menu is prepared.
		item.setVisible(canSave);
		return true;
	}
	
	@Override
	protected void saveReminder()
	{
		super.saveReminder();
		String title = titleEdit.getText().toString().trim();
		// The title is trimmed first, so a title of only spaces counts as empty and is rejected.
		if (TextUtils.isEmpty(title))
		{
			Toast.makeText(CreateReminderActivity.this, R.string.reminder_invalid_title_toast, Toast.LENGTH_SHORT).show();
		}
		else if (startTime <= 0 && null == location)
		{
			// Neither a start time nor a location is set
			Logger.error("CreateReminderActivity", "Error! A default start time or a location should have been saved");
			Toast.makeText(CreateReminderActivity.this, R.string.reminder_error_no_time_or_loc_toast, Toast.LENGTH_SHORT).show();
			Analytics.track("reminder-error-timeloc");
		}
		else
		{				
			// JSON for the user IDs the reminder is assigned to
			JSONArray userIDs = null;
			// Add the IDs of the selected users
			String ids[] = new String[usersToRemind.size()];
			int counter = 0;
			// Each member whose id is in usersToRemind takes the next slot of ids, so the ids come
			// out in familyMembers order.
			for (FamilyMember member : familyMembers)
			{
				if (usersToRemind.contains(member.getId()))
				{
					ids[counter++] = member.getId();
				}
			}
			
			try
			{
				userIDs = DisplayUtils.toJsonArray(ids);
			}
			catch (JSONException e)
			{
				Logger.error("CreateReminderActivity", "Error! Encoding a String[] into JSONArray!");
				return;
			}
			
			// Start creating reminder
			CircleManager circleManager = CircleManager.getInstance(this);
			UserManager userManager = UserManager.getInstance(this);
			// First get the time zone
			TimeZone timeZone = TimeZone.getDefault();
			// The default zone id of the device is sent with the reminder.
			String tmz = timeZone.getID();
			
			ReminderData reminder = new ReminderData();
			reminder.setTitle(title);
			// set the date as seconds
			if (startTime >= 0)
			{
				// Milliseconds are cut to whole seconds, e.g. 90,500 ms becomes 90.
				reminder.setStartDateTime(startTime / 1000);
			}
			reminder.setRepeatOption(repeatOption);
			reminder.setLocationData(location);
			reminder.setUsersToRemind(userIDs);
			reminder.setTimeZone(tmz);
			
			// The task is started and the activity finishes right away; creation is not awaited
			// here.
			new CreateReminderTask(this, reminder, circleManager, userManager).start();
			
			Analytics.track("reminder-add");
			
			KeyboardUtils.hideKeyboard(this, titleEdit.getWindowToken());
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(getString(R.string.reminder_create_title));
		
		// Setup stops early without a current circle, because loading the family members depends
		// on circleId.
		circleId = CircleManager.getInstance(this).getCurrentCircleId();
		if (TextUtils.isEmpty(circleId))
		{
			Logger.error("CreateReminderActivity", "Error! No circle id passed!");
			showError(R.string.internal_error);
			return;
		}
		
		updateTimeViews();
		
		repeatLabel.setText(R.string.reminder_repeat_never);
		// 0 is the never-repeat option, matching the label set just above.
		repeatOption = 0;
		
		loadFamilyMembers();
		
		int familySize = familyMembers.size();
		// By default all the family members are selected
		usersToRemind = new HashSet<String>();
		for (int i = 0; i < familySize; i++)
		{
			FamilyMember member = familyMembers.get(i);
			// Null entries in familyMembers are skipped, so no null id enters the set.
			if (null != member)
			{
				usersToRemind.add(member.getId());
			}
		}
		
		// Show keyboard automatically
        KeyboardUtils.showKeyboard(titleEdit);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse slide animation mirrors the one used when entering.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
