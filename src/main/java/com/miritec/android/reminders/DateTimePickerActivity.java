/*
 * Lets the user pick a reminder's start date and time and its recurring interval, and returns them
 * to the caller. startForResult passes the current values as extras. onCreate inflates the picker
 * view into the fragment container, seeds calendar and recurringInterval from those extras,
 * falling back to a default start time, and wires click listeners for time, date and repeat. The
 * dialogs report back through onTimeSet, onDateSet and onRecurringIntervalSet, which update the
 * shared calendar and recurringInterval and refresh the labels. The OK menu item puts both values
 * back as extras with RESULT_OK and finishes.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.TimeFormatter;

import java.util.Calendar;

public class DateTimePickerActivity extends NewBaseFragmentActivity
implements RecurrenceListener, DateSetListener, TimeSetListener
{
	private TextView timeText, dateText, repeatText, clearRecurringText;
	private View recurringRow;
	
	/**
	 * Package-private, so classes in this package can read them; calendar holds the start in the
	 * device default time zone.
	 */
	Calendar calendar;
	int recurringInterval;
	
	/**
	 * One shared listener, attached in onCreate only when an earlier start time was passed in.
	 */
	private View.OnClickListener clearClickListener = new ClearClickListener(this);
	
	@Override
	public void onRecurringIntervalSet(int interval)
	{
		RecurrenceFormatter formatter = RecurrenceFormatter.getInstance(this);
		// The interval is stored before its label is shown, so the OK action returns the same
		// value the user sees.
		recurringInterval = interval;
		repeatText.setText(formatter.getLabel(recurringInterval));
	}	

	@Override
	public void onTimeSet(String tag, int hourOfDay, int minute) 
	{
		// Only callbacks tagged "start_date" change the calendar; any other tag, or null, is
		// ignored.
		if (null != tag && tag.equals("start_date"))
		{
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			// Set the time and date to now if older.
			if (System.currentTimeMillis() > calendar.getTimeInMillis())
			{
				// The whole calendar jumps to the current instant, date included; picking 09:15
				// today at 10:30 gives 10:30 with the current seconds.
				calendar.setTimeInMillis(System.currentTimeMillis());
			}
			updateLabels();
		}
	}
	
	@Override
	public void onDateSet(String tag, int year, int monthOfYear, int dayOfMonth) 
	{
		if (null != tag && tag.equals("start_date"))
		{
			// monthOfYear is passed straight to Calendar.MONTH, so it must be zero-based, with
			// January as 0.
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Set the time and date to now if older.
			if (System.currentTimeMillis() > calendar.getTimeInMillis())
			{
				// As in onTimeSet, a past date resets to now; picking yesterday keeps no part of
				// the chosen date.
				calendar.setTimeInMillis(System.currentTimeMillis());
			}
			updateLabels();
		}
	}
	
	/**
	 * Both labels are rebuilt from calendar, so they stay consistent after a reset to now.
	 */
	private void updateLabels()
	{
		timeText.setText(TimeFormatter.formatTime(this, calendar));
		dateText.setText(TimeFormatter.formatDate(this, calendar));
	}
	
	/**
	 * timeInMillis is in milliseconds; 0 or less means no time yet, which makes onCreate use a
	 * default and hide the recurring settings.
	 */
	public static void startForResult(Activity activity, int requestCode,
			long timeInMillis, int recurringInterval)
	{
		Intent intent = new Intent(activity, DateTimePickerActivity.class);
		intent.putExtra("start_time", timeInMillis);
		intent.putExtra("recurring_interval", recurringInterval);
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	@Override
	public int getLayout() {
		return R.layout.single_fragment_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(getString(R.string.reminder_time_location_title));
		
		ViewGroup taskDetailsView = (ViewGroup) findViewById(R.id.fragment_container);
		LayoutInflater inflater = getLayoutInflater();
		// With attachToRoot true the returned view is the container itself, so the lookups below
		// search inside it.
		View dateTimeView = inflater.inflate(R.layout.date_time_picker_view, taskDetailsView, true);
		
		timeText = (TextView) dateTimeView.findViewById(R.id.start_time);
		dateText = (TextView) dateTimeView.findViewById(R.id.start_date);
		repeatText = (TextView) dateTimeView.findViewById(R.id.repeat);
		
		timeText.setOnClickListener(new TimeClickListener(this));
		dateText.setOnClickListener(new DateClickListener(this));
		repeatText.setOnClickListener(new RepeatClickListener(this));
		
		// Read in date and time
		recurringInterval = 0;
		calendar = Calendar.getInstance();
		
		Bundle params = getIntent().getExtras();
		// A missing extra reads as -1 and is handled like 0 below.
		long startTime = params.getLong("start_time", -1);
		if (startTime <= 0)
        {
            // The default start is derived by TimeFormatter from the current time.
            calendar.setTimeInMillis(TimeFormatter.getDefaultStartTime(System.currentTimeMillis()));
        }
		else
        {
            calendar.setTimeInMillis(startTime);
        }
		
		int interval = params.getInt("recurring_interval", -1);
		// Only positive intervals are kept; 0, a negative value or a missing extra leaves
		// recurringInterval at 0.
		if (interval > 0)
		{
			recurringInterval = interval;
		}
		
		RecurrenceFormatter formatter = RecurrenceFormatter.getInstance(this);
		repeatText.setText(formatter.getLabel(recurringInterval));
		
		recurringRow = dateTimeView.findViewById(R.id.recurring_row);
		clearRecurringText = (TextView) dateTimeView.findViewById(R.id.clear_recurring);
		if (startTime <= 0)// case when no previous time values were set
		{
			// Hide recurring settings till at least date & time are set
			recurringRow.setVisibility(View.GONE);
			clearRecurringText.setVisibility(View.GONE);
			
		}
		else// case when we are editing existing time values
		{
			// Clear is wired only when editing existing values; in the other case the view is
			// hidden and has no listener.
			clearRecurringText.setOnClickListener(clearClickListener);
		}
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_save, menu);
		MenuItem item = menu.findItem(R.id.action_save);
		// Same save menu resource, relabelled as OK because this screen confirms a choice rather
		// than saving.
		item.setTitle(R.string.iphone_dialog_btn_ok);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_save:
			Logger.debug("DateTimePickerActivity", "Options: action save");
			Intent intent = new Intent();
			intent.putExtra("start_time", calendar.getTimeInMillis());
			intent.putExtra("recurring_interval", recurringInterval);
			// setResult comes before finish so the caller's onActivityResult receives these
			// extras.
			setResult(Activity.RESULT_OK, intent);
			finish();
			Analytics.track("reminder-time-set");
			// Intervals 1 to 5 count as a recurring choice, the same range the edit screen treats
			// as repeating.
			if (recurringInterval > 0 && recurringInterval < 6)
			{
				Analytics.track("reminder-recurring-set");
			}
			return true;
		default:
			// Other items go to the base class.
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Labels are refreshed on every start, after onCreate has set calendar.
		updateLabels();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

}
