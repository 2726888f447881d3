package com.miritec.android.reminders;

/**
 * The reminder columns in the order the screens read them by index.
 */
final class ReminderProjection {
    static final String[] PROJECTION = {
            "_id", "serverId", "accountId", "circleId", "title", "creatorId", "startDateTime",
            "repeatOption", "locationData", "timeZone", "usersToRemind", "lastCompletedDateTime",
            "lastCompletedBy"
    };

    private ReminderProjection() {
    }
}
