/*
 * Holds one chat message, filled either by Gson through its public fields or from a database
 * Cursor row looked up by column name. Static helpers read single columns without building a whole
 * Message. A type read from the cursor is parsed by enum constant name, and empty or unknown names
 * become UNSUPPORTED.
 */
package com.miritec.android.models.gson;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.miritec.android.utils.Life360SilentException;

import java.util.ArrayList;

/**
 * Represents a message.
 */
public class Message {

    public String id;
    @SerializedName(value = "clientMessageId")
    public String clientId;
    public String threadId;
    public String senderId;
    public String senderName;
    public Type type = Type.UNSUPPORTED;
    public String text;
    public boolean first;
    public long timestamp;
    public boolean sent;
    public boolean read;
    public boolean deleted;
    public boolean failedToSend;
    public Location location;
    public ArrayList<String> seenBy;
    public long seenByTimestamp;

    public Message() {
    }

    public Message(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("_id"));
        this.threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
        this.senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
        this.senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
        this.type = getFromName(cursor.getString(cursor.getColumnIndex("type")));
        this.text = cursor.getString(cursor.getColumnIndex("content"));
        this.timestamp = cursor.getLong(cursor.getColumnIndex("created_at"));
        this.sent = cursor.getInt(cursor.getColumnIndex("sent")) > 0;
        this.read = cursor.getInt(cursor.getColumnIndex("read")) > 0;
        this.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) > 0;
        this.first = cursor.getInt(cursor.getColumnIndex("first")) > 0;
        // Only unsent messages can count as failed: either the failed_to_send column is set or
        // more than 60 s have passed. created_at is in seconds, so it is multiplied by 1000 first.
        // For example, created_at 1000 and now 1,070,000 ms gives 70,000 > 60,000, so the message
        // is failed.
        this.failedToSend = !this.sent && ((cursor
                .getInt(cursor.getColumnIndex("failed_to_send")) > 0) || (
                (System.currentTimeMillis() - this.timestamp * 1000) > 60000));
        // setup location
        final int locationIndex = cursor.getColumnIndex("has_location");
        // getColumnIndex gives -1 when the query has no has_location column, and that case is
        // treated as no location, so has_location is optional in the row.
        boolean hasLocation = locationIndex == -1 ? false : cursor.getInt(locationIndex) > 0;
        if (!hasLocation) {
            this.location = null;
        } else {
            this.location = new Location();
            this.location.latitude = cursor.getDouble(cursor.getColumnIndex("location_latitude"));
            this.location.longitude = cursor.getDouble(cursor.getColumnIndex("location_longitude"));
            this.location.timestamp = cursor.getLong(cursor.getColumnIndex("location_timestamp"));
            this.location.accuracy = cursor.getFloat(cursor.getColumnIndex("location_accuracy"));
            this.location.address1 = cursor.getString(cursor.getColumnIndex("location_address1"));
            this.location.address2 = cursor.getString(cursor.getColumnIndex("location_address2"));
        }
        // setup "seen by"
        String seenBy = cursor.getString(cursor.getColumnIndex("seen_by_concatenated_participants"));
        // Splits the concatenated ids on commas, so "a,b" gives [a, b]. A null or empty column
        // leaves seenBy null rather than an empty list.
        if (!TextUtils.isEmpty(seenBy)) {
            this.seenBy = new ArrayList<>();
            for (String sb : seenBy.split(",")) {
                this.seenBy.add(sb);
            }
        } else {
            this.seenBy = null;
        }
        this.seenByTimestamp = cursor.getLong(cursor.getColumnIndex("seen_by_timestamp"));
    }

    public static String getId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("_id"));
    }

    public static String getSenderId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("sender_id"));
    }

    public static long getCreatedAt(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("created_at"));
    }

    /**
     * valueOf matches constant names such as "TEXT", not the single-letter JSON names. A null or
     * empty name goes straight to UNSUPPORTED. An unknown name is reported and then also falls
     * back to UNSUPPORTED.
     */
    public static Type getFromName(String typeName) {
        if (!TextUtils.isEmpty(typeName)) {
            try {
                return Type.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                Life360SilentException.report(e);
            }
        }
        return Type.UNSUPPORTED;
    }

    /**
     * Information about the location attached to a message.
     */
    public static class Location {
        public double latitude;
        public double longitude;
        public long timestamp;
        public float accuracy;
        public String address1;
        public String address2;

    }

    /**
     * Possible values for message types.
     */
    public enum Type
    {
        /**
         * The letters in these annotations are the JSON names Gson reads and writes. UNSUPPORTED
         * has no such name.
         */
        @SerializedName(value = "m")
        /**
         * A text message.
         */
        TEXT,

        @SerializedName(value = "p")
        /**
         * A message that contains a photo.
         */
        PHOTO,

        @SerializedName(value = "v")
        /**
         * A message that contains a video.
         */
        VIDEO,

        @SerializedName(value = "a")
        /**
         * A message that contains an audio of the user speaking.
         */
        AUDIO,

        @SerializedName(value = "s")
        /**
         * A sticker message.
         */
        STICKER,

        /**
         * Message with an unsupported type.
         */
        UNSUPPORTED
    }
}
