/*
 * Holds one notification-center card and moves it between a database cursor, Gson JSON and Android
 * parcels. The top-level type is kept as a string code, while extras.type is a
 * PushNotificationType that TypeCodeAdapter writes as that same code; typeOf and codeOf convert
 * between the two forms. Copies and parcels go through ApiClient's JSON, so two cards never share
 * extras. Builder fills a fresh card for events made on the device and stamps it with the current
 * time.
 */
package com.miritec.android.models.gson;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Copyable;
import com.miritec.json.annotations.JsonName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A card of the notification center: {"id","circleId","created" (ms),"type" (a
 * PushNotificationType code),"messageStatus","relevantUserId","relevantUserName",
 * "groupUnreadCount","extras":{...}}. A stored card is a row whose columns have these names and
 * whose "extras" column holds the extras' JSON.
 */
public class Notification implements Parcelable {

    /**
     * Stored by constant name in the messageStatus column, and the cursor constructor parses it
     * back with valueOf, so these names must match what is stored.
     */
    public enum MessageStatus {
        unread,
        read,
        consumed
    }

    public static class Participant implements Copyable<Participant> {
        public String id;
        public String name;

        public Participant(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public Participant clone() {
            return new Participant(id, name);
        }
    }

    /**
     * The details a card shows; which are set depends on the type.
     */
    public static class Extras {
        public String message;
        public String threadId;
        @JsonAdapter(TypeCodeAdapter.class)
        public PushNotificationType type;
        public List<Participant> participants = new ArrayList<Participant>();
        public double latitude;
        public double longitude;
        public float accuracy;
        /** Seconds. */
        public long timestamp;
        public String address1;
        public String address2;
        public String placeId;
        public String placeName;
        public String listName;
        public int added;
        public int modified;
        public int completed;
        public int deleted;
        public String reminderName;
        public String deepLinkAction;
        public String deepLinkActionCopy;
    }

    public String id;
    public String circleId;
    public long created;
    public String type;
    public MessageStatus messageStatus = MessageStatus.unread;
    public String relevantUserId;
    public String relevantUserName;
    public int groupUnreadCount;
    public Extras extras = new Extras();

    public Notification() {
    }

    public Notification(Notification other) {
        id = other.id;
        circleId = other.circleId;
        created = other.created;
        type = other.type;
        messageStatus = other.messageStatus;
        relevantUserId = other.relevantUserId;
        relevantUserName = other.relevantUserName;
        groupUnreadCount = other.groupUnreadCount;
        // Round-trips the extras through JSON instead of copying the reference, so the copy gets
        // its own Participant list and editing one card's extras leaves the other's alone; a null
        // extras stays null.
        extras = other.extras == null ? null : ApiClient.getInstance().fromJson(
                ApiClient.getInstance().toJson(other.extras), Extras.class);
    }

    /**
     * Every column must exist in the cursor's projection, because getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing one.
     */
    public Notification(Cursor cursor) {
        id = string(cursor, "id");
        circleId = string(cursor, "circleId");
        created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
        type = string(cursor, "type");
        String status = string(cursor, "messageStatus");
        // A null column falls back to unread; any other text that is not exactly one of the
        // constant names makes valueOf throw IllegalArgumentException.
        messageStatus = status == null ? MessageStatus.unread : MessageStatus.valueOf(status);
        relevantUserId = string(cursor, "relevantUserId");
        relevantUserName = string(cursor, "relevantUserName");
        groupUnreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("groupUnreadCount"));
        String json = string(cursor, "extras");
        // A null extras column yields empty Extras rather than null, so code reading a stored card
        // can use extras without a null check.
        extras = json == null ? new Extras() : ApiClient.getInstance().fromJson(json, Extras.class);
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The type of the card in the cursor's current row.
     */
    public static PushNotificationType getType(Cursor cursor) {
        return typeOf(string(cursor, "type"));
    }

    public PushNotificationType getNotificationType() {
        return typeOf(type);
    }

    /**
     * A wire code ("fc") or a constant's name ("TYPE_NUDGE").
     */
    static PushNotificationType typeOf(String code) {
        PushNotificationType t = PushNotificationType.fromString(code);
        // The text is tried as a wire code first, and as a constant name only when that gives
        // TYPE_UNKNOWN, so both stored forms resolve; e.g. "TYPE_NUDGE" misses the first lookup
        // and is found by name.
        return t != PushNotificationType.TYPE_UNKNOWN ? t : PushNotificationType.getFromName(code);
    }

    /**
     * The type's wire code, or its name when it has none.
     */
    static String codeOf(PushNotificationType t) {
        try {
            // Each enum constant is a public static field of the same name, so the annotation is
            // read from that field; a constant without JsonName falls back to its own name, which
            // typeOf also accepts.
            JsonName name = PushNotificationType.class.getField(t.name()).getAnnotation(JsonName.class);
            return name != null ? name.value() : t.name();
        } catch (NoSuchFieldException e) {
            return t.name();
        }
    }

    /**
     * Reads a type from its code or name, and writes its code.
     */
    static class TypeCodeAdapter extends TypeAdapter<PushNotificationType> {
        @Override
        public void write(JsonWriter out, PushNotificationType value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(codeOf(value));
            }
        }

        @Override
        public PushNotificationType read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Reading accepts either form through typeOf, while writing always emits codeOf, so a
            // name read in is written back as the wire code when the constant has one.
            return typeOf(in.nextString());
        }
    }

    /**
     * Builds a card made on the device, such as a nudge.
     */
    public static class Builder {
        private final Notification mNotification = new Notification();

        public Builder() {
            // Milliseconds, the same unit as the created field of cards from the server.
            mNotification.created = System.currentTimeMillis();
        }

        public Builder setCircle(String circleId) {
            mNotification.circleId = circleId;
            return this;
        }

        public Builder setType(PushNotificationType type) {
            // Sets both the top-level code and extras.type so the two agree; a builder that never
            // calls this leaves type null.
            mNotification.type = codeOf(type);
            mNotification.extras.type = type;
            return this;
        }

        public Builder setExtraMessage(String message) {
            mNotification.extras.message = message;
            return this;
        }

        public Builder setExtraDeepLinkAction(String action, String actionCopy) {
            mNotification.extras.deepLinkAction = action;
            mNotification.extras.deepLinkActionCopy = actionCopy;
            return this;
        }

        public Notification build() {
            // Returns the builder's own instance rather than a copy, so setters called after build
            // still change the returned card.
            return mNotification;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole card goes into the parcel as one JSON string, and createFromParcel parses it
        // back with the same ApiClient, so the parcel format follows the JSON field names.
        dest.writeString(ApiClient.getInstance().toJson(this));
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return ApiClient.getInstance().fromJson(in.readString(), Notification.class);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
