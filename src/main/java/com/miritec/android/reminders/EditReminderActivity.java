/*
 * Shows an existing reminder for editing, marking done, reactivation or deletion, and sends an
 * update only when something changed. It is opened either by local row id (startForResult) or by
 * server id (createIntent, startWithBackStack). onStart picks loader 0 or 1 to match, and
 * bindCursor copies the row into the inherited state, keeping any value already set. The
 * check*Changed hooks compare current state with the cursor row and record differing columns in
 * changedFields by column index. saveReminder validates, adds title and completion changes, and
 * starts UpdateReminderTask only when changedFields is non-empty. Saving and the change checks do
 * nothing until a row has been bound.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.ReminderData;
import com.miritec.android.models.gson.ReminderLocation;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class EditReminderActivity extends ReminderBaseActivity implements LoaderManager.LoaderCallbacks
{
	/**
	 * Last bound row; saveReminder and the check methods read saved values from it by column index
	 * and do nothing while it is null or empty.
	 */
	private Cursor cursor;
	
	private View markDoneButton;
	private View reactivateRow;
	private TextView reactivateText;
	ViewGroup locationRow;
	private View timeRow;
	
	// Do we need to load data from cursor
	private boolean needsLoad = true;
	
	/**
	 * -1 means no local id yet; bindCursor fills it from column 0 when loading by server id.
	 */
	long reminderId = -1;
	String serverId;
	private String savedTitle;
	/**
	 * Null until a row with a completion time is bound; a non-null value marks the reminder as
	 * completed.
	 */
	private Long completedTime;
    private String reminderCircleId;

    /**
     * Column indices of the values that differ from the saved row, e.g. 4 title, 6 start time, 7
     * repeat, 8 location, 10 users; a set, so repeated checks add each index once.
     */
    HashSet<Integer> changedFields = new HashSet<Integer>();
	
	/**
	 * Builds an intent keyed by server id; onCreate then leaves reminderId at -1 and onStart loads
	 * with loader 1.
	 */
	public static Intent createIntent(Context context, String reminderId, String circleId)
	{
		Intent intent = new Intent(context, EditReminderActivity.class);
		intent.putExtra("reminder_server_id", reminderId);
		intent.putExtra("circle_id", circleId);
		return intent;
	}
	
	
	/**
	 * Keyed by local row id instead; onStart then uses loader 0.
	 */
	public static void startForResult(Activity activity, int requestCode, long reminderId)
	{
		Intent intent = new Intent(activity, EditReminderActivity.class);
		intent.putExtra("reminder_id", reminderId);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	public static void startWithBackStack(Activity activity, String reminderId, String circleId)
    {
        Intent intent = createIntent(activity, reminderId, circleId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent upIntent = ParentIntents.createUpIntent(activity);
        TaskStackBuilder.create(activity).addNextIntent(upIntent).addNextIntent(intent).startActivities();
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;
		// Loader 0 queries the single-row URI for reminderId, and loader 1 queries the table by
		// serverId; any other id returns null.
		switch ( id )
		{
			case 0:
				Uri taskUri = ContentUris.withAppendedId(ReminderContract.CONTENT_URI, reminderId);
				loader = new CursorLoader(this, taskUri, ReminderProjection.PROJECTION, null, null, null);
				break;
				
			case 1:
				loader = new CursorLoader(this, ReminderContract.CONTENT_URI,
						ReminderProjection.PROJECTION,
						"serverId=?", 
								new String [] { serverId }, null);
				break;
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Both loaders deliver through bindCursor, which branches on the loader id.
		bindCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		
	}

	
	private void updateActionVisibility()
	{
		// Repeat options 1 to 5 count as repeating; 0 or 6 do not.
		boolean isRepeating = (repeatOption > 0 &&
				repeatOption < 6);
		// A completed reminder that does not repeat hides both controls; otherwise they are shown
		// and the done listener is attached.
		if (null != completedTime && !isRepeating)
		{
			// Hide mark done button and reactivation row
			markDoneButton.setVisibility(View.GONE);
			reactivateRow.setVisibility(View.GONE);
		}
		else
		{
			markDoneButton.setVisibility(View.VISIBLE);
			reactivateRow.setVisibility(View.VISIBLE);
			markDoneButton.setOnClickListener(new MarkDoneClickListener(this));
		}
		// Show reactivation for reminders of the active circle
        if (!TextUtils.isEmpty(reminderCircleId) && reminderCircleId.equals(activeCircleId))
		{
			// This overrides the hiding above, so a completed reminder of the active circle still
			// shows the reactivation row.
			reactivateRow.setVisibility(View.VISIBLE);
			reactivateText.setVisibility(View.VISIBLE);
			reactivateText.setOnClickListener(new ReactivateClickListener(this));
		}
	}
	
	private void updateLocationVisibility()
	{
		boolean isRepeating = (repeatOption > 0 &&
				repeatOption < 6);
		// Only completed, non-repeating reminders change the location row; otherwise its
		// visibility is left as it is.
		if (null != completedTime && !isRepeating)
		{
			// Completed reminder
			if (startTime <= 0 && null == location)
			{
				// Show the location section only if neither start time nor location is set
				locationRow.setVisibility(View.VISIBLE);
				// The time row gets its click listener only in this branch.
				timeRow.setOnClickListener(new TimeRowClickListener(this));
			}
			else
			{
				locationRow.setVisibility(View.GONE);
			}
		}
	}
	
	final void deleteReminder()
	{
		// Start deletion
		DeleteReminderTask deleteReminderTask = new DeleteReminderTask(this);
		// The task is started and the screen finishes without waiting for the deletion.
		deleteReminderTask.start();
		finish();
	}
	
	final void markDone()
	{
		// Mark Done
		MarkDoneTask markDoneTask = new MarkDoneTask(this);
		markDoneTask.start();
		Analytics.track("reminder-markdone");
		Toast.makeText(this, R.string.reminder_mark_done_toast, Toast.LENGTH_LONG).show();
		// The result is RESULT_CANCELED even though marking done was started.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	
	
	public void bindCursor(Loader<Cursor> loader, Cursor c)
	{
		switch (loader.getId())
		{
			case 0:
				// Fall-through...
				
			case 1:
				
				// Both loaders share this path; a null or empty cursor shows the internal error
				// instead.
				if (null != c && c.moveToFirst())
				{
					// Kept for saveReminder and the check methods, which read saved columns from
					// this row.
					cursor = c;
					
					String[] usersToRemindArray = null;
					// Each id is filled only when missing, so loading by server id supplies the
					// local id and loading by local id supplies the server id.
					if (reminderId < 0)
					{
						reminderId = c.getLong(0);
					}
					if (null == serverId)
					{
						serverId = c.getString(1);
					}
					
					savedTitle = c.getString(4);
					reminderCircleId = c.getString(3);
					// the users are checked against the members of the reminder's own circle
					circleId = reminderCircleId;
					loadFamilyMembers();
					// The start time column may be null; isNull keeps it as null rather than 0.
					Long savedStartTime = (c.isNull(6) ? null : c.getLong(6));
					int savedRepeatOption = c.getInt(7);
					String locationData = c.getString(8);
					String usersToRemindString = c.getString(10);
					completedTime = (c.isNull(11) ? null : c.getLong(11));
					
					boolean isRepeating = (savedRepeatOption > 0 &&
							savedRepeatOption < 6);
					
					// For a completed, non-repeating reminder the row's time, repeat and location
					// are not copied, so editing starts from whatever state is already set.
					if (null != completedTime && !isRepeating)
					{
						Logger.debug("EditReminderActivity", "### Completed reminder... going to reactivation mode...");
					}
					else
					{
						// Each value is copied only while unset (negative startTime, negative
						// repeatOption, null location), so choices made before the load finished
						// are not overwritten.
						if (startTime < 0 && null != savedStartTime)
						{
							super.startTime = savedStartTime * 1000;//*1000 because we save this time in the db as seconds, not millis
						}
						
						if (repeatOption < 0)
						{
							repeatOption = savedRepeatOption;
						}
						
						if (null == location)
						{
							location = ApiClient.getInstance().fromJson(locationData, ReminderLocation.class);
						}
					}
					
					// Users are read from the row only while the set is null; a later rebind keeps
					// the current selection.
					if (null == usersToRemind)
					{
						try
						{
							usersToRemindArray = DisplayUtils.toStringArray(usersToRemindString);
						}
						catch (JSONException e1)
						{
							Logger.error("EditReminderActivity", "Error! unable to read users to remind!");
						}
						// If the JSON cannot be parsed the set stays empty, so no users are
						// preselected.
						usersToRemind = new HashSet<String>();
						HashSet<String> memberIds = new HashSet<String>();
						for (FamilyMember member : familyMembers)
						{
							memberIds.add(member.getId());
						}
						// Ensure purging any family ids that aren't in the list
						if (null != usersToRemindArray)
						{
							// Saved ids outside the current circle are dropped; saved ["a","b"]
							// with only "a" among the members keeps just "a".
							for (String id : usersToRemindArray)
							{
								Logger.debug("EditReminderActivity", "   " + id);
								if (memberIds.contains(id))
								{
									usersToRemind.add(id);
								}
							}
						}
					}
					
					// textWatcher is detached first so that filling in the saved title does not
					// reach it as a user edit.
					titleEdit.removeTextChangedListener(textWatcher);
					titleEdit.setText(savedTitle);
					titleEdit.addTextChangedListener(textWatcher);
					loadFamilyMembers();
					updateTimeViews();
					updateLocationViews();
					
					// Visibility depends on completedTime and repeatOption, so it runs after both
					// are set above.
					updateActionVisibility();
					updateLocationVisibility();
				}
				else
				{
					showError(R.string.internal_error);
				}
				break;
		}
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
		item.setVisible(canSave);
		return true;
	}
	
	@Override
	protected void saveReminder()
	{
		super.saveReminder();
		if (null ==cursor || cursor.getCount() < 1)// loader is not done yet, can't save now.
		{
			Logger.error("EditReminderActivity", "Cursor for Reminder Data not available!");
			return;
		}
		
		// Unlike the create screen the title is not trimmed, so any difference from savedTitle,
		// spaces included, marks column 4.
		String title = titleEdit.getText().toString();
		if (TextUtils.isEmpty(title))
		{
			Toast.makeText(EditReminderActivity.this, R.string.reminder_invalid_title_toast, Toast.LENGTH_SHORT).show();
		}
		else if (startTime <= 0 && null == location)
		{
			// Neither a start time nor a location is set
			Logger.debug("EditReminderActivity", "Error! A default start time or a location should have been saved");
			Toast.makeText(EditReminderActivity.this, R.string.reminder_error_no_time_or_loc_toast, Toast.LENGTH_SHORT).show();
			Analytics.track("reminder-error-timeloc");
		}
		else
		{
			if (!title.equals(savedTitle))
			{
				changedFields.add(4);
			}
			
			// Saving a completed reminder always marks columns 11 and 12, so an update is sent
			// even with no other change.
			if (null != completedTime)
			{
				changedFields.add(11);
			    changedFields.add(12);
			}
			
			// With no changes nothing is sent, but the screen still closes below.
			if (changedFields.size() > 0)
			{
				ProgressDialogs.show(EditReminderActivity.this);
				
				// JSON for the user IDs the reminder will be assigned to
				String ids[] = new String[usersToRemind.size()];
				int counter = 0;
				// Selected ids are taken in familyMembers order, as on the create screen.
				for (FamilyMember member : familyMembers)
				{
					if (usersToRemind.contains(member.getId()))
					{
						ids[counter++] = member.getId();
					}
				}
				
				JSONArray userIDs = null;
				try
				{
					userIDs = DisplayUtils.toJsonArray(ids);
				}
				catch (JSONException e)
				{
					Logger.error("EditReminderActivity", "Error! Encoding a String[] into JSONArray!");
					return;
				}
				
				ReminderData reminder = new ReminderData();
				reminder.setServerId(serverId);
				reminder.setTitle(title);
				// set the date as seconds
				if (startTime >= 0)
				{
					// Milliseconds are cut to whole seconds, e.g. 90,500 ms is sent as 90.
					reminder.setStartDateTime(startTime/1000);
				}
				else
				{
					// A negative startTime sends an explicit null start time.
					reminder.setStartDateTime(null);
				}
				reminder.setRepeatOption(repeatOption);
				reminder.setLocationData(location);
				reminder.setUsersToRemind(userIDs);
				
				// The task is started without waiting; finish follows right after.
				new UpdateReminderTask(this, reminder).start();
				Analytics.track("reminder-update");
			}
			KeyboardUtils.hideKeyboard(this, titleEdit.getWindowToken());
			finish();
		}
	}
	
	@Override 
	protected void checkTimeChanged()
	{
		// Runs before the cursor check, so the location row reacts even before loading ends.
		updateLocationVisibility();
		if (null == cursor || cursor.getCount() < 1)
		{
			return;	
		}
		// Once a check has compared against a loaded row, onStart no longer calls initLoader.
		needsLoad = false;
		
		long savedStartTime = cursor.getLong(6);
		long savedRepeatOption = cursor.getInt(7);
		// Saved seconds are scaled to milliseconds, e.g. 90 becomes 90,000, so a startTime of
		// 90,500 counts as changed.
		if (startTime != (savedStartTime * 1000))
		{
			changedFields.add(6);
		}
		
		// A negative repeatOption means none has been chosen and never counts as a change.
		if (repeatOption >= 0 && repeatOption != savedRepeatOption)
		{
			changedFields.add(7);
		}
	}
	
	@Override
	protected void checkLocationChanged()
	{
		updateLocationVisibility();
		if (null == cursor || cursor.getCount() < 1)
		{
			return;	
		}
		needsLoad = false;
		
		ReminderLocation savedLocation = ApiClient.getInstance().fromJson(cursor.getString(8), ReminderLocation.class);
		// Comparison uses ReminderLocation's equals; clearing a saved location also counts as a
		// change.
		if (null != location)
		{
			if (!location.equals(savedLocation))
			{
				changedFields.add(8);
			}
		}
		else if (null != savedLocation)
		{
			changedFields.add(8);
		}
	}

	@Override
	protected void checkUsersChanged()
	{
		if (null == cursor || cursor.getCount() < 1)
		{
			return;	
		}
		needsLoad = false;
		
		String usersString = cursor.getString(10);
		
		String[] savedUsersArray = null;
		try
		{
			savedUsersArray = DisplayUtils.toStringArray(usersString);
		}
		catch (JSONException e)
		{
			Logger.error("EditReminderActivity", "Error! unable to read users to remind!");
		}
		HashSet<String> savedUsers = new HashSet<String>();
		if (null != savedUsersArray)
		{
			for (String id : savedUsersArray)
			{
				savedUsers.add(id);
			}
		}
		
		// Order does not matter because both sides are sets; an unreadable saved list counts as
		// empty, so any selection then counts as changed.
		if (!savedUsers.equals(usersToRemind))
		{
			changedFields.add(10);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The check methods clear needsLoad, after which loaders are not re-initialised here.
		if (needsLoad)
		{
			// The local id wins; the server id is used only when no local id is known, and with
			// neither no loader starts.
			if (reminderId < 0)
			{
				if (!TextUtils.isEmpty(serverId))
				{
					getSupportLoaderManager().initLoader(1, null, this);
				}
			}
			else
			{
				getSupportLoaderManager().initLoader(0, null, this);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Check if Intent params contain the reminder id to edit, else check the
		// server id
		Intent intent = getIntent();
		reminderId = intent.getLongExtra("reminder_id", -1);
		serverId = intent.getStringExtra("reminder_server_id");
		// At least one identifier is required; with neither, the error is shown and setup stops.
		if (reminderId < 0 && TextUtils.isEmpty(serverId))
		{
			Logger.error("EditReminderActivity", "Error! Invalid reminder id passed!");
			showError(R.string.internal_error);
			return;
		}
		
		if (intent.hasExtra("push_reminder_time_open"))
		{
			Analytics.track("push-reminder-time-open");
		}
		else if (intent.hasExtra("push_reminder_location_open"))
		{
			Analytics.track("push-reminder-location-open");
		}
		
		// The three labels start with the same edit-description text before any row is bound.
		dateLabel.setText(R.string.reminder_edit_description);
		repeatLabel.setText(R.string.reminder_edit_description);
		timeLabel.setText(R.string.reminder_edit_description);
		// Initialize views
		reactivateRow = findViewById(R.id.recurring_row);
		reactivateText = (TextView) findViewById(R.id.clear_recurring);
		markDoneButton = findViewById(R.id.mark_done);
		locationRow = (ViewGroup) findViewById(R.id.location_row);
		timeRow = findViewById(R.id.time_row);
		getSupportActionBar().setTitle(getString(R.string.reminder_edit_title));
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}
