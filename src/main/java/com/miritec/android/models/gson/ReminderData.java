/*
 * Collects a reminder's fields through setters so that Gson can serialize them into a request
 * body; nothing here reads them back.
 */
package com.miritec.android.models.gson;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A reminder as it is sent to the server (with Gson): {"serverId","title","startDateTime" (s, or
 * null for none),"repeatOption","locationData","usersToRemind":[ids],"timeZone"}.
 */
public class ReminderData {
    private String serverId;
    private String title;
    /**
     * Boxed, so a reminder with no start time stays null and can be told apart from 0.
     */
    private Long startDateTime;
    private int repeatOption;
    private ReminderLocation locationData;
    private List<String> usersToRemind;
    private String timeZone;

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartDateTime(Long startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setRepeatOption(int repeatOption) {
        this.repeatOption = repeatOption;
    }

    public void setLocationData(ReminderLocation locationData) {
        this.locationData = locationData;
    }

    public void setUsersToRemind(JSONArray userIds) {
        // Always replaces the list: a null array gives an empty list, and each entry is taken as
        // text with optString, so numeric ids become strings.
        usersToRemind = new ArrayList<String>();
        for (int i = 0; userIds != null && i < userIds.length(); i++) {
            usersToRemind.add(userIds.optString(i));
        }
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
