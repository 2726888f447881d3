/*
 * Holds one message thread as a parcelable model: an id, a circle id, a map of participants keyed
 * by participant id, and the thread's latest message. A thread can be built three ways: from plain
 * values, from a Parcel, or from a database Cursor row whose participants arrive as one
 * concatenated string. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. Only five message fields travel through a Parcel (id, sender id, text, timestamp,
 * read). getParticipantsString turns the participant map back into a comma-separated list of
 * display names.
 */
package com.miritec.android.models.gson;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.utils.Copyable;
import com.miritec.android.utils.ParticipantMap;

public class MessageThread implements Parcelable {
    public String id; // message thread id
    public String circleId;
    public ParticipantMap<String, Participant> names;
    public Message message;

    public MessageThread() {
    }

    /**
     * Reads back what writeToParcel wrote, in the same order. The message is always rebuilt as a
     * new Message, even when the writer had none, so senderName and failedToSend stay at their
     * defaults after a round trip.
     */
    public MessageThread(Parcel in) {
        id = in.readString();
        circleId = in.readString();
        names = new ParticipantMap<>();
        in.readMap(names, Participant.class.getClassLoader());
        message = new Message();
        message.id = in.readString();
        message.senderId = in.readString();
        message.text = in.readString();
        message.timestamp = in.readLong();
        // The read flag was written as 1 or 0, so any positive value becomes true.
        message.read = in.readInt() > 0;
    }

    public MessageThread(String id, String circleId, ParticipantMap<String, Participant> names) {
        super();
        this.id = id;
        this.circleId = circleId;
        this.names = names;
    }

    /**
     * Expects the cursor to be positioned on a row that has every column named below. The last
     * message's fields come from the row's last_message_* columns.
     */
    public MessageThread(Cursor cursor) {
        super();
        id = cursor.getString(cursor.getColumnIndex("_id"));
        circleId = cursor.getString(cursor.getColumnIndex("circle_id"));
        String participantsString = cursor.getString(cursor.getColumnIndex("concatenated_participants"));
        names = new ParticipantMap<>();
        // A null or empty participants string leaves the map empty.
        if (!TextUtils.isEmpty(participantsString)) {
            // entries are "id:name" pairs separated by commas
            for (String _name : participantsString.split(",")) {
                // For "a1:Ann,b2:Bob" this adds two entries, a1 → Ann and b2 → Bob. An entry with
                // no colon is skipped, and so is one with more than one colon, such as "c3:Ann:X",
                // because its split yields three parts.
                String[] parts = _name.split(":");
                if (parts.length == 2) {
                    names.put(parts[0], new Participant(parts[1]));
                }
            }
        }

        message = new Message();
        message.id = cursor.getString(cursor.getColumnIndex("last_message_id"));
        message.senderId = cursor.getString(cursor.getColumnIndex("last_message_sender_id"));
        message.senderName = cursor.getString(cursor.getColumnIndex("last_message_sender_name"));
        message.text = cursor.getString(cursor.getColumnIndex("last_message_content"));
        message.timestamp = cursor.getLong(cursor.getColumnIndex("last_message_sent_at"));
        // Integer flags in the row count as true for any value above zero.
        message.failedToSend = cursor.getInt(cursor.getColumnIndex("last_message_failed_to_send")) > 0;
        message.read = cursor.getInt(cursor.getColumnIndex("last_message_read")) > 0;
    }

    public static final Parcelable.Creator<MessageThread> CREATOR = new Parcelable.Creator<MessageThread>() {

        @Override
        public MessageThread createFromParcel(Parcel in) {
            return new MessageThread(in);
        }

        @Override
        public MessageThread[] newArray(int size) {
            return new MessageThread[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Joins the non-empty participant names with ", " in the iteration order of names.values().
     * For participants Ann, an empty name and Bob, the builder holds "Ann, Bob, " and the result
     * is "Ann, Bob".
     */
    public String getParticipantsString() {
        StringBuilder sb = new StringBuilder();
        for (Participant participant : names.values()) {
            if (!TextUtils.isEmpty(participant.name)) {
                sb.append(participant.name).append(", ");
            }
        }
        // The length is above 2 only if at least one name was appended, and only then is there a
        // trailing ", " to cut off.
        if (sb.length() > 2) {
            String result = sb.toString();
            return result.substring(0, result.length() - 2);
        } else {
            return "";
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(circleId);
        dest.writeMap(names);
        // When message is null, this writes null strings, a zero timestamp and an unread flag, so
        // the reader still produces a non-null, empty Message.
        dest.writeString(message != null ? message.id : null);
        dest.writeString(message != null ? message.senderId : null);
        dest.writeString(message != null ? message.text : null);
        dest.writeLong(message != null ? message.timestamp : 0L);
        dest.writeInt(message != null && message.read ? 1 : 0);
    }

    /**
     * Participant wraps a single display name. Only that name is parcelled, and clone returns a
     * new Participant with the same name.
     */
    public static class Participant implements Parcelable, Copyable {
        public String name;

        public Participant(Parcel in) {
            name = in.readString();
        }

        public Participant(String name) {
            super();
            this.name = name;
        }

        public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {

            @Override
            public Participant createFromParcel(Parcel in) {
                return new Participant(in);
            }

            @Override
            public Participant[] newArray(int size) {
                return new Participant[size];
            }

        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        @Override
        public Participant clone() {
            return new Participant(name);
        }
    }

}
