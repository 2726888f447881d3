/*
 * Holds the state of a reminder being created or edited and keeps the form's labels in step with
 * it. onCreate binds the views, wires the time, place and member rows to their pickers and loads
 * the circle's members. Each picker result lands in onActivityResult, which stores the new value,
 * refreshes the matching label, calls the subclass hook and recomputes canSave. Subclasses fill
 * startTime, repeatOption, location, usersToRemind and circleId, and override the empty hooks and
 * saveReminder.
 */
package com.miritec.android.reminders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.ReminderLocation;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.map.base.MapConstants;
import com.miritec.android.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The form that CreateReminderActivity and EditReminderActivity share: a title, a time with its
 * repeat (DateTimePickerActivity), a place (LocationPickerActivity) and the members to remind
 * (RemindMembersActivity). What the pickers return comes back in onActivityResult, which then
 * calls the matching check*Changed hook. Save shows while the title isn't empty (canSave).
 */
public abstract class ReminderBaseActivity extends NewBaseFragmentActivity {
    /**
     * Request codes handed to each picker and matched in onActivityResult, so they must stay
     * distinct.
     */
    static final int REQUEST_TIME = 1;
    static final int REQUEST_LOCATION = 2;
    static final int REQUEST_MEMBERS = 3;

    /**
     * Package-private so subclasses can fill these labels when they load an existing reminder.
     */
    EditText titleEdit;
    TextView dateLabel;
    TextView timeLabel;
    TextView repeatLabel;
    private TextView locationLabel;
    private TextView membersLabel;

    /** Milliseconds; -1 = not set. */
    long startTime = -1;
    /** -1 = not loaded, 0 never, 1-5 repeating. */
    int repeatOption = -1;
    ReminderLocation location;
    /** Ids of the members to remind; null until known. */
    HashSet<String> usersToRemind;
    /**
     * Starts as an empty list rather than null, so updateMembersView and the members picker never
     * iterate null. loadFamilyMembers always replaces it with a new list.
     */
    ArrayList<FamilyMember> familyMembers = new ArrayList<FamilyMember>();
    /**
     * Set only by updateCanSave, which then invalidates the options menu so the menu is rebuilt
     * against the new value.
     */
    boolean canSave;
    /** The reminder's circle; the active circle when null. */
    String circleId;
    String activeCircleId;

    /**
     * Recomputes canSave after every edit to the title. Save appears with the first character
     * typed and goes away when the title is cleared.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCanSave();
        }
    };

    @Override
    public int getLayout() {
        return R.layout.activity_reminder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleEdit = (EditText) findViewById(R.id.reminder_title);
        dateLabel = (TextView) findViewById(R.id.reminder_date);
        timeLabel = (TextView) findViewById(R.id.reminder_time);
        repeatLabel = (TextView) findViewById(R.id.reminder_repeat);
        locationLabel = (TextView) findViewById(R.id.reminder_location);
        membersLabel = (TextView) findViewById(R.id.reminder_members);
        titleEdit.addTextChangedListener(textWatcher);
        findViewById(R.id.time_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });
        findViewById(R.id.location_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationPickerActivity.start(ReminderBaseActivity.this, REQUEST_LOCATION, location);
            }
        });
        findViewById(R.id.members_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection, which may still be null, together with the
                // circle's members.
                RemindMembersActivity.start(ReminderBaseActivity.this, REQUEST_MEMBERS, familyMembers, usersToRemind);
            }
        });
        activeCircleId = CircleManager.getInstance(this).getActiveCircleId();
        // the members are known before a loaded reminder's users are checked against them
        loadFamilyMembers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the member names each time the screen becomes visible.
        updateMembersView();
    }

    void pickTime() {
        DateTimePickerActivity.startForResult(this, REQUEST_TIME, startTime, repeatOption);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no intent, leaves every field and canSave as
        // they were.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TIME:
                // A missing time extra keeps the old start time. A missing interval falls back to
                // 0 (never), so the repeat setting is cleared.
                startTime = data.getLongExtra("start_time", startTime);
                repeatOption = data.getIntExtra("recurring_interval", 0);
                updateTimeViews();
                checkTimeChanged();
                break;
            case REQUEST_LOCATION:
                // the picker sends no extras when its name field was disabled
                if (data.hasExtra("location_name")) {
                    // Latitude and longitude default to 0 when absent. The radius is always the
                    // app's default place radius.
                    location = new ReminderLocation(data.getStringExtra("location_name"),
                            data.getDoubleExtra("location_latitude", 0), data.getDoubleExtra("location_longitude", 0),
                            MapConstants.DEFAULT_LOCATION_REMINDER_PLACE_RADIUS, null);
                    // Without a transition extra, the reminder fires on entering the place.
                    location.setTransitionAlert(data.getIntExtra("location_transition", Geofence.GEOFENCE_TRANSITION_ENTER));
                    updateLocationViews();
                    checkLocationChanged();
                }
                break;
            case REQUEST_MEMBERS:
                // Replaces the whole selection. This is null if the picker sent no set.
                usersToRemind = (HashSet<String>) data.getSerializableExtra("reminder_selected_users");
                updateMembersView();
                checkUsersChanged();
                break;
        }
        // Runs after every OK result, whichever picker it came from.
        updateCanSave();
    }

    private void updateCanSave() {
        // Only the title's length counts, so a title of a single space still enables Save.
        canSave = titleEdit.getText().length() > 0;
        supportInvalidateOptionsMenu();
    }

    /**
     * Empty hooks, so the base form alone neither saves nor reacts to changes. Subclasses override
     * the ones they need.
     */
    protected void saveReminder() {
    }

    protected void checkTimeChanged() {
    }

    protected void checkLocationChanged() {
    }

    protected void checkUsersChanged() {
    }

    /** Shows the start date, time and repeat once a start time is set. */
    void updateTimeViews() {
        // A start time of -1 (not set) or 0 leaves the date, time and repeat labels untouched.
        if (startTime > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            dateLabel.setText(TimeFormatter.formatDate(this, calendar));
            timeLabel.setText(TimeFormatter.formatTime(this, calendar));
            repeatLabel.setText(RecurrenceFormatter.getInstance(this).getLabel(repeatOption));
        }
    }

    void updateLocationViews() {
        if (location == null) {
            locationLabel.setText(R.string.reminder_set_location);
        } else {
            // 2 is Geofence.GEOFENCE_TRANSITION_EXIT, so only that value reads as leaving. Any
            // other value reads as arriving.
            locationLabel.setText(getString(location.getTransitionAlert() == 2 ? R.string.reminder_location_leaving
                    : R.string.reminder_location_arriving, location.getName()));
        }
    }

    /** The members of the reminder's circle. */
    void loadFamilyMembers() {
        CircleManager circleManager = CircleManager.getInstance(this);
        // A null or empty circleId falls back to the active circle.
        Circle circle = TextUtils.isEmpty(circleId) ? circleManager.getActiveCircle() : circleManager.getCircle(circleId);
        // The members are copied into a new list. A circle that isn't found yields an empty list.
        familyMembers = circle == null ? new ArrayList<FamilyMember>() : new ArrayList<FamilyMember>(circle.getFamilyMembers());
        updateMembersView();
    }

    /**
     * Joins, in circle order, the first names of members whose id is selected. Selected ids with
     * no member in the circle are not shown. Example: members A(1), B(2), C(3) with selection {3,
     * 1, 9} gives "A, C".
     */
    private void updateMembersView() {
        StringBuilder names = new StringBuilder();
        for (FamilyMember member : familyMembers) {
            if (usersToRemind != null && usersToRemind.contains(member.getId())) {
                names.append(names.length() > 0 ? ", " : "").append(member.getFirstName());
            }
        }
        membersLabel.setText(names);
    }

    /**
     * The toast is shown before finish closes the screen.
     */
    void showError(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        finish();
    }
}
