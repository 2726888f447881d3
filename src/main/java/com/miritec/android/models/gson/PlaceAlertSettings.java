/*
 * Models place alert settings grouped by member: each member has a list of per-place arrive and
 * leave flags. toContentValuesArray flattens this into one ContentValues row per member and place,
 * tagged with a circle id. AlertSettings.fromCursor goes the other way and reads one such row
 * back.
 */
package com.miritec.android.models.gson;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaceAlertSettings {
    public List<MemberAlerts> members;

    public static class AlertSettings {
        public String placeId;
        public String placeName;
        public Place.Type placeType;
        public boolean arrives;
        public boolean leaves;

        /**
         * Each column is optional. A column missing from the cursor leaves its field at the
         * default, which is null for the strings and the type and false for the flags.
         */
        public static AlertSettings fromCursor(Cursor cursor) {
            AlertSettings settings = new AlertSettings();

            int columnIndex = cursor.getColumnIndex("place_id");
            if (columnIndex != -1)
                settings.placeId = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndex("place_name");
            if (columnIndex != -1)
                settings.placeName = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndex("place_type");
            if (columnIndex != -1)
                settings.placeType = Place.Type.fromId(cursor.getInt(columnIndex));

            columnIndex = cursor.getColumnIndex("arrives");
            // Only a stored value of exactly 1 gives true, so 2 or -1 read as false.
            if (columnIndex != -1)
                settings.arrives = cursor.getInt(columnIndex) == 1 ? true : false;

            columnIndex = cursor.getColumnIndex("leaves");
            if (columnIndex != -1)
                settings.leaves = cursor.getInt(columnIndex) == 1 ? true : false;

            return settings;
        }
    }

    public static class MemberAlerts {
        public String memberId;
        public List<AlertSettings> alerts;
    }

    /**
     * Builds one row from a circle id, a member id and one place's settings. place_type is left
     * out when the type is null.
     */
    private ContentValues toContentValues(String circleId, String memberId, AlertSettings settings) {
        ContentValues values = new ContentValues();
        values.put("circle_id", circleId);
        values.put("member_id", memberId);
        values.put("place_id", settings.placeId);
        values.put("place_name", settings.placeName);
        if (settings.placeType != null)
            values.put("place_type", settings.placeType.id);
        values.put("arrives", settings.arrives);
        values.put("leaves", settings.leaves);
        return values;
    }

    /**
     * Returns null for a null or empty circle id. Otherwise it returns an array, possibly empty,
     * with one row for each valid member and place pair.
     */
    public ContentValues[] toContentValuesArray(String circleId) {
        if (TextUtils.isEmpty(circleId))
            return null;
        ArrayList<ContentValues> list = new ArrayList<>();
        if (members != null) {
            for (MemberAlerts member : members) {
                // A member is skipped when it is null, has an empty id or has no alert list.
                if (member == null || TextUtils.isEmpty(member.memberId) || member.alerts == null)
                    continue;

                for (AlertSettings settings : member.alerts) {
                    // A setting is skipped without a place id or a place name. For one member with
                    // three settings where one lacks a name, two rows are produced.
                    if (settings == null || TextUtils.isEmpty(settings.placeId) || TextUtils.isEmpty(settings.placeName))
                        continue;
                    list.add(toContentValues(circleId, member.memberId, settings));
                }
            }
        }
        return list.toArray(new ContentValues[list.size()]);
    }
}
