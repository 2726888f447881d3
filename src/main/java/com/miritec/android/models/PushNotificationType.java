/*
 * Lists the push notification kinds the app knows and turns incoming identifiers into them. Most
 * constants carry a short code in @JsonName, and fromString maps those same codes to constants by
 * an exact, case-sensitive match. getFromName looks up a constant by its full name instead. Both
 * lookups return TYPE_UNKNOWN when nothing matches, never null and never an exception.
 */
package com.miritec.android.models;

import android.text.TextUtils;

import com.miritec.json.annotations.JsonName;

public enum PushNotificationType {
    /**
     * This constant, TYPE_PENDING_INVITE and TYPE_NUDGE have neither a JsonName nor a code in
     * fromString, so of the two lookups only getFromName can produce them.
     */
    TYPE_INSTRUCTIONAL,

    /**
     * Each JsonName code here is the same string that fromString tests for that constant; for
     * example "w" yields TYPE_CHANGE_WAKE_INTERVAL. A new constant with a code therefore needs a
     * matching branch in fromString.
     */
    @JsonName(value = "w")
    TYPE_CHANGE_WAKE_INTERVAL,

    @JsonName(value = "we")
    TYPE_WELCOME,

    @JsonName(value = "r")
    TYPE_REQUEST_CHECKIN,

    @JsonName(value = "re")
    TYPE_REQUEST_CHECKIN_FAILED,

    @JsonName(value = "ru")
    TYPE_REQUEST_CHECKIN_UPDATED,

    @JsonName(value = "fc")
    TYPE_MESSAGE,

    @JsonName(value = "lu")
    TYPE_USER_LOCATED,

    @JsonName(value = "l")
    TYPE_LOCATION_UPDATE,

    @JsonName(value = "le")
    TYPE_USER_LOCATE_FAILED,

    @JsonName(value = "m")
    TYPE_MARKETING_MESSAGE,

    @JsonName(value = "up")
    TYPE_PROMPT_UPGRADE,

    @JsonName(value = "cz")
    TYPE_GEOFENCE_CREATED,

    @JsonName(value = "gfo")
    TYPE_GEOFENCE_VIOLATION_OUT,

    @JsonName(value = "gfi")
    TYPE_GEOFENCE_VIOLATION_IN,

    @JsonName(value = "cr")
    TYPE_CRIME,

    @JsonName(value = "st")
    TYPE_STALE_LOCATION,

    @JsonName(value = "ap")
    TYPE_MARKETING_ADD_PLACE,

    @JsonName(value = "ni")
    TYPE_MARKETING_NEW_INVITE,

    @JsonName(value = "zi")
    TYPE_ZOOM_INTO_USER,

    @JsonName(value = "mp")
    TYPE_MINI_PROFILE,

    @JsonName(value = "pp")
    TYPE_PREMIUM_SPLASH,

    @JsonName(value = "so")
    TYPE_LOCATION_SHARING_ON,

    @JsonName(value = "sl")
    TYPE_SHARE_LOCATION_REQUEST,

    @JsonName(value = "ci")
    TYPE_CIRCLE_INVITE,

    @JsonName(value = "dc")
    TYPE_KICKED_FROM_CIRCLE,

    @JsonName(value = "cc")
    TYPE_MARKETING_CREATE_CIRCLE,

    @JsonName(value = "ls")
    TYPE_LOCATION_SERVICES_OFF,

    @JsonName(value = "lh")
    TYPE_OPEN_HISTORY_SCREEN,

    @JsonName(value = "ri")
    TYPE_OPEN_INVITE_SCREEN,

    @JsonName(value = "lc")
    TYPE_LONELY_CIRCLE,

    @JsonName(value = "ch")
    TYPE_CHECKIN,

    @JsonName(value = "pa")
    TYPE_PANIC,

    @JsonName(value = "am")
    TYPE_NEW_CIRCLE_MEMBER,

    TYPE_PENDING_INVITE,

    @JsonName(value = "ph")
    TYPE_MARKETING_ADD_PICTURE,

    @JsonName(value = "plc")
    TYPE_LIST_CREATED,

    @JsonName(value = "plu")
    TYPE_LIST_UPDATED,

    @JsonName(value = "pld")
    TYPE_LIST_DELETED,

    @JsonName(value = "per")
    TYPE_REMINDER_REMIND,

    @JsonName(value = "pec")
    TYPE_REMINDER_COMPLETED,

    @JsonName(value = "pcr")
    TYPE_REMINDER_CREATED,

    @JsonName(value = "peu")
    TYPE_REMINDER_UPDATED,

    @JsonName(value = "ped")
    TYPE_REMINDER_DELETED,

    @JsonName(value = "eca")
    TYPE_EMERGENCY_CONTACT_ACCEPTED,

    @JsonName(value = "epa")
    TYPE_EDIT_PLACE_ALERTS,

    TYPE_NUDGE,

    /**
     * Fallback result of both lookup methods; it has no code of its own.
     */
    TYPE_UNKNOWN;

    /**
     * Calls equals on each code literal in turn, which is null-safe, so null, an empty string, a
     * differently cased code such as "R", or an unknown code such as "xyz" all reach TYPE_UNKNOWN.
     * The codes are distinct, so the order of the tests does not change the result; "gfo" matches
     * only TYPE_GEOFENCE_VIOLATION_OUT and never "gfi".
     */
    public static PushNotificationType fromString(String str) {
        return "r".equals(str) ? TYPE_REQUEST_CHECKIN
                : "we".equals(str) ? TYPE_WELCOME
                : "am".equals(str) ? TYPE_NEW_CIRCLE_MEMBER
                : "ph".equals(str) ? TYPE_MARKETING_ADD_PICTURE
                : "re".equals(str) ? TYPE_REQUEST_CHECKIN_FAILED
                : "ru".equals(str) ? TYPE_REQUEST_CHECKIN_UPDATED
                : "fc".equals(str) ? TYPE_MESSAGE
                : "ch".equals(str) ? TYPE_CHECKIN
                : "pa".equals(str) ? TYPE_PANIC
                : "lu".equals(str) ? TYPE_USER_LOCATED
                : "l".equals(str) ? TYPE_LOCATION_UPDATE
                : "le".equals(str) ? TYPE_USER_LOCATE_FAILED
                : "m".equals(str) ? TYPE_MARKETING_MESSAGE
                : "up".equals(str) ? TYPE_PROMPT_UPGRADE
                : "cz".equals(str) ? TYPE_GEOFENCE_CREATED
                : "gfo".equals(str) ? TYPE_GEOFENCE_VIOLATION_OUT
                : "gfi".equals(str) ? TYPE_GEOFENCE_VIOLATION_IN
                : "cr".equals(str) ? TYPE_CRIME
                : "st".equals(str) ? TYPE_STALE_LOCATION
                : "ap".equals(str) ? TYPE_MARKETING_ADD_PLACE
                : "ni".equals(str) ? TYPE_MARKETING_NEW_INVITE
                : "zi".equals(str) ? TYPE_ZOOM_INTO_USER
                : "mp".equals(str) ? TYPE_MINI_PROFILE
                : "pp".equals(str) ? TYPE_PREMIUM_SPLASH
                : "so".equals(str) ? TYPE_LOCATION_SHARING_ON
                : "sl".equals(str) ? TYPE_SHARE_LOCATION_REQUEST
                : "ci".equals(str) ? TYPE_CIRCLE_INVITE
                : "dc".equals(str) ? TYPE_KICKED_FROM_CIRCLE
                : "cc".equals(str) ? TYPE_MARKETING_CREATE_CIRCLE
                : "ls".equals(str) ? TYPE_LOCATION_SERVICES_OFF
                : "lh".equals(str) ? TYPE_OPEN_HISTORY_SCREEN
                : "ri".equals(str) ? TYPE_OPEN_INVITE_SCREEN
                : "lc".equals(str) ? TYPE_LONELY_CIRCLE
                : "plc".equals(str) ? TYPE_LIST_CREATED
                : "plu".equals(str) ? TYPE_LIST_UPDATED
                : "pld".equals(str) ? TYPE_LIST_DELETED
                : "per".equals(str) ? TYPE_REMINDER_REMIND
                : "pec".equals(str) ? TYPE_REMINDER_COMPLETED
                : "pcr".equals(str) ? TYPE_REMINDER_CREATED
                : "peu".equals(str) ? TYPE_REMINDER_UPDATED
                : "ped".equals(str) ? TYPE_REMINDER_DELETED
                : "w".equals(str) ? TYPE_CHANGE_WAKE_INTERVAL
                : "eca".equals(str) ? TYPE_EMERGENCY_CONTACT_ACCEPTED
                : "epa".equals(str) ? TYPE_EDIT_PLACE_ALERTS
                : TYPE_UNKNOWN;
    }

    /**
     * Matches the exact constant name: "TYPE_CRIME" gives TYPE_CRIME, while "crime" or the short
     * code "cr" gives TYPE_UNKNOWN. Null and empty input skip valueOf and go straight to the
     * fallback.
     */
    public static PushNotificationType getFromName(String name) {
        if (!TextUtils.isEmpty(name)) {
            try {
                PushNotificationType t = valueOf(name);
                if (t != null) {
                    return t;
                }
            } catch (IllegalArgumentException e) {
                // unknown name, fall back to TYPE_UNKNOWN
            }
        }
        return TYPE_UNKNOWN;
    }
}
