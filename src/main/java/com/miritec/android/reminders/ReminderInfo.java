package com.miritec.android.reminders;

import com.miritec.android.models.gson.ReminderLocation;

/**
 * A location reminder as ReminderLocationService checks it: reminderId is the local row id.
 */
class ReminderInfo {
    String reminderId;
    String serverId;
    String circleId;
    String title;
    ReminderLocation location;
}
